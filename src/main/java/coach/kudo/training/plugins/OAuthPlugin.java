package coach.kudo.training.plugins;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

/**
 * Registered with the bridge in MainActivity; it has no native methods yet.
 */
@NativePlugin
public class OAuthPlugin extends Plugin {
}
