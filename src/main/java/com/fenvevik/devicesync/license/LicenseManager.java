/*
 * Decides whether a license fetch should run and, if so, sends the license's bundle id on to the
 * blood glucose sync manager. getBundleId is the entry point: it checks the in-progress flag,
 * network access, the sync-due timer and the stored license state, then enqueues an asynchronous
 * Retrofit request. isLicenseValid reads status and timestamps from AnalyticsPrefs, and
 * isWithinGracePeriod measures a 30-day window from the last status change. The syncInProgress
 * flag is the shared state between the gate and the callbacks.
 */
package com.fenvevik.devicesync.license;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.analytics.AppSyncHelper;
import com.fenvevik.devicesync.analytics.BloodGlucoseSyncManager;
import com.fenvevik.devicesync.license2.LicenseBody;
import com.fenvevik.devicesync.license2.LicenseResponse;
import com.fenvevik.devicesync.license2.LicenseStatus;
import com.fenvevik.devicesync.network.RetrofitClient;
import com.fenvevik.devicesync.util.AnalyticsPrefs;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LicenseManager
        extends AppSyncHelper
{
    /**
     * Set just before the request is enqueued and cleared only on failure or on an unusable
     * response. After a successful response it stays set within this class.
     */
    public boolean syncInProgress = false;
    public static LicenseManager instance;
    public Context context;

    /**
     * Created on the first call. Later calls return the same instance and ignore their context
     * argument.
     */
    public static LicenseManager getInstance( Context _context )
    {
        if( instance == null )
            instance = new LicenseManager( _context );

        return instance;
    }


    public LicenseManager( Context _context )
    {
        super( _context );
        context = _context;
    }


    // Returns true for
    // (1) Never before synced
    // (2) App updated time is beyond the last sync time
    // (3) License status is inactive or expired and still within the grace period
    // (4) Any other status except terminated.
    // Returns false when the license status is terminated.
    private boolean isLicenseValid()
    {
        // No stored status means no license has ever been stored, so the fetch is allowed.
        final String storedStatus = AnalyticsPrefs.readString( context, "KEY_LICENSE_STATUS" );
        if( storedStatus == null )    // Never synced before
            return true;

        final Instant lastUpdatedTime =
                Instant.ofEpochMilli( AnalyticsPrefs.readLong( context, "KEY_LAST_APP_UPDATED" ) );

        final Instant lastSyncTime =
                Instant.ofEpochMilli( AnalyticsPrefs.readLong( context, "KEY_LAST_SYNC_TIME" ) );

        // An app update newer than the last sync allows a fetch whatever the stored status is.
        if( lastUpdatedTime.isAfter( lastSyncTime ) )  // App is updated
            return true;

        // Go by the license status
        final LicenseStatus licenseStatus = LicenseStatus.valueOf( storedStatus );
        switch( licenseStatus )
        {
            case INACTIVE:
            case EXPIRED:
            {
                return isWithinGracePeriod();

            }
            case TERMINATE:
            {
                return false;
            }
            default:
                break;
        }

        return true;
    }


    private boolean isWithinGracePeriod()
    {
        final Instant lastLicenseStatusChange =
                Instant.ofEpochMilli( AnalyticsPrefs.readLong( context, "KEY_LICENSE_STATUS_CHANGED" ) );
        final Duration between = Duration.between( lastLicenseStatusChange, Instant.now() );

        // toDays truncates, so 30 days 23 hours still counts as within the grace period and 31
        // days does not. A change time in the future gives a negative duration, which also passes.
        return between.toDays() <= 30L;
    }


    public void getBundleId()
    {
        // Each check returns without a callback and leaves the flag unchanged.
        if( syncInProgress )
            return;

        if( !isNetworkAvailable() )
            return;

        if( !isSyncDue( "KEY_LAST_SYNC_TIME" ) )
            return;

        if( !isLicenseValid() )
            return;

        // Set before enqueueing, so a call made while the request is in flight stops at the first
        // check.
        syncInProgress = true;
        // Fetch the license and hand its bundle id to the sync manager
        RetrofitClient.getApiService()
                .fetchLicense( getHeaders() )
                .enqueue( new Callback<LicenseResponse>()
                {
                    @Override
                    public void onFailure( @NonNull Call<LicenseResponse> call,
                                           @NonNull Throwable t )
                    {
                        t.printStackTrace();
                        // Clearing the flag lets a later call retry.
                        syncInProgress = false;
                    }


                    @Override
                    public void onResponse( @NonNull Call<LicenseResponse> call,
                                            @NonNull Response<LicenseResponse> response )
                    {
                        // Needs a 2xx response with a body and a nested license body. Any other
                        // case clears the flag.
                        if( response.isSuccessful() &&
                                response.body() != null &&
                                response.body().getResponseBody() != null )
                        {
                            final LicenseBody licenseBody = response.body().getResponseBody();
                            BloodGlucoseSyncManager.getInstance( context )
                                    .fetchAnalyticsFiles( licenseBody.getBundleId() );
                        }
                        else
                            syncInProgress = false;
                    }
                } );
    }

}
