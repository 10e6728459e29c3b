/*
 * Passes each Resource that the observed data delivers to LoginScreen.processAuthentication,
 * together with the screen's userName as read when the value arrives. Kind 0 passes true as the
 * last argument and kind 1 passes false.
 */
package unnamed;

import androidx.lifecycle.Observer;

import org.kp.consumer.remotepatientmonitoring.activity.LoginScreen;
import org.kp.consumer.remotepatientmonitoring.entity.Resource;

// One observer class shared by two login flows; kind selects the last flag passed on.
public final class LoginResultObserver<T> implements Observer {
    public final int kind;
    public final Object target;

    @Override
    public final void onChanged(Object value) {
        int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                // Any other kind throws a NullPointerException.
                throw null;
            }
            Resource resource = (Resource) value;
            // Target must be a LoginScreen, or this cast throws ClassCastException.
            LoginScreen loginScreen = (LoginScreen) this.target;
            loginScreen.processAuthentication(resource, loginScreen.userName, false);
            return;
        }
        Resource resource = (Resource) value;
        LoginScreen loginScreen = (LoginScreen) this.target;
        loginScreen.processAuthentication(resource, loginScreen.userName, true);
    }

    public LoginResultObserver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
