package gr.peldero.tv2.car;

import android.content.pm.ApplicationInfo;

import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/** Automotive entry point: exposes TV2 through the Android Auto launcher. */
public class Tv2CarAppService extends CarAppService {
    @Override
    public HostValidator createHostValidator() {
        // Debug builds accept any car app host; release builds accept the known Android Auto hosts.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        // Hosts not in this allowlist resource are refused a session.
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

    @Override
    public Session onCreateSession() {
        // Each connection gets a new session, and with it a new screen that reloads the catalog.
        return new Tv2Session();
    }
}
