/*
 * Stand-in for Android's platform key stores that Robolectric's JVM lacks: "AndroidCAStore" (the
 * device's trusted CA certificates, here the JDK's cacerts), "BKS" (through BouncyCastle) and the
 * "AndroidKeyStore" provider (an in-memory store of AES keys made from a KeyGenParameterSpec; no
 * hardware, and no user-authentication binding). The sign-in library's SecurityUtil asks for the
 * first two before every request; kpsecurity's biometric vault and EncryptedSharedPreferences use
 * the third. install() also trusts the sign-in stand-in's test certificate as the runtime's default
 * trust (a CA installed on the device), for the library's calls that use default TLS. Tests and the
 * launcher call install() once.
 */
package org.kp.mdk.kpconsumerauth.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import android.security.keystore.KeyGenParameterSpec;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class AndroidKeyStores extends Provider {

    private AndroidKeyStores() {
        super("AndroidCAStoreStandIn", "1.0", "AndroidCAStore backed by the JDK's cacerts");
        put("KeyStore.AndroidCAStore", CaStore.class.getName());
    }

    public static synchronized void install() {
        // Each Robolectric sandbox has its own Android classes: a provider that another sandbox installed is replaced.
        if (!(Security.getProvider("AndroidCAStoreStandIn") instanceof AndroidKeyStores)) {
            Security.removeProvider("AndroidCAStoreStandIn");
            Security.addProvider(new AndroidKeyStores());
        }
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        if (!(Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreProvider)) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        if (System.getProperty("javax.net.ssl.trustStore") == null) trustSignInCertificate();
    }

    private static void trustSignInCertificate() {
        try {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
                cacerts.load(in, null);
            }
            for (String alias : Collections.list(cacerts.aliases())) trusted.setCertificateEntry(alias, cacerts.getCertificate(alias));
            KeyStore signIn = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/server/signin-test.p12")) {
                signIn.load(in, "changeit".toCharArray());
            }
            trusted.setCertificateEntry("signin-stand-in", signIn.getCertificate("signin"));
            File file = File.createTempFile("device-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new java.io.FileOutputStream(file)) {
                trusted.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    /** The provider that Android code names explicitly: KeyStore and AES KeyGenerator. */
    public static final class AndroidKeyStoreProvider extends Provider {
        AndroidKeyStoreProvider() {
            super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore");
            put("KeyStore.AndroidKeyStore", KeyStoreOfKeys.class.getName());
            put("KeyGenerator.AES", AesGenerator.class.getName());
        }
    }

    /** Generates an AES key and keeps it under the spec's keystore alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is required"); }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

        @Override
        protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is required"); }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                // An unset key size gives 256 bits here; Android's keystore AES generator defaults
                // to 128.
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                // A plain SunJCE key: the spec's purposes, block modes, paddings and
                // authentication are not enforced and getEncoded gives the key bytes, where an
                // Android Keystore key is bound to what its spec allows and getEncoded returns
                // null.
                SecretKey key = generator.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The keys made by AesGenerator, by alias. */
    public static final class KeyStoreOfKeys extends KeyStoreSpi {
        /**
         * Accepts and ignores any stream and password; Android's AndroidKeyStore rejects a
         * non-null stream or password with IllegalArgumentException.
         */
        @Override
        public void engineLoad(InputStream in, char[] password) { }

        @Override
        public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) { return null; }

        @Override
        public Certificate engineGetCertificate(String alias) { return null; }

        /**
         * Gives the current time on each call; Android gives the date the entry was made.
         */
        @Override
        public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }

        /**
         * Takes secret keys only; Android's AndroidKeyStore also takes a private key with its
         * certificate chain.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

        @Override
        public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }

        @Override
        public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

        @Override
        public int engineSize() { return KEYS.size(); }

        @Override
        public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }

        @Override
        public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override
        public String engineGetCertificateAlias(Certificate cert) { return null; }

        /**
         * Writes nothing; Android's AndroidKeyStore throws UnsupportedOperationException on store.
         */
        @Override
        public void engineStore(OutputStream out, char[] password) { }
    }

    /** The JDK's trusted certificates, read-only as on a device. */
    public static final class CaStore extends KeyStoreSpi {
        private final KeyStore ks;

        public CaStore() throws KeyStoreException {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
        }

        @Override
        public void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            try (InputStream cacerts = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
                // Aliases here are the JDK's cacerts names and there are no user-installed
                // authorities, where Android's AndroidCAStore lists system and user certificates
                // under aliases prefixed "system:" and "user:".
                ks.load(cacerts, null);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try { return ks.getKey(alias, password); } catch (KeyStoreException e) { throw new IllegalStateException(e); }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) { return call(() -> ks.getCertificateChain(alias)); }

        @Override
        public Certificate engineGetCertificate(String alias) { return call(() -> ks.getCertificate(alias)); }

        @Override
        public Date engineGetCreationDate(String alias) { return call(() -> ks.getCreationDate(alias)); }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public Enumeration<String> engineAliases() { return call(ks::aliases); }

        @Override
        public boolean engineContainsAlias(String alias) { return call(() -> ks.containsAlias(alias)); }

        @Override
        public int engineSize() { return call(ks::size); }

        @Override
        public boolean engineIsKeyEntry(String alias) { return call(() -> ks.isKeyEntry(alias)); }

        @Override
        public boolean engineIsCertificateEntry(String alias) { return call(() -> ks.isCertificateEntry(alias)); }

        @Override
        public String engineGetCertificateAlias(Certificate cert) { return call(() -> ks.getCertificateAlias(cert)); }

        @Override
        public void engineStore(OutputStream out, char[] password) throws IOException {
            throw new IOException("read-only");
        }

        private interface Call<T> { T run() throws KeyStoreException; }

        private static <T> T call(Call<T> call) {
            try { return call.run(); } catch (KeyStoreException e) { throw new IllegalStateException(e); }
        }
    }
}
