/*
 * Dispatches a Cordova action by reflection to a public method of the plugin subclass that has the
 * action's name and takes (JSONArray, CallbackContext). An unknown name returns false. Exceptions
 * thrown inside the method are unwrapped so the caller gets the plugin's own exception rather than
 * the reflection wrapper.
 */
package tw.net.renneno.hongu.general.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base of the plugins: an action runs the plugin's public method of that name taking
 * (JSONArray args, CallbackContext callbackContext).
 */
public class HonguPluginBase extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Method method;
        try {
            // getMethod finds only public methods, inherited ones included, with exactly this
            // parameter list.
            method = getClass().getMethod(action, JSONArray.class, CallbackContext.class);
        } catch (NoSuchMethodException e) {
            // Cordova answers "invalid action"
            return false;
        }
        try {
            method.invoke(this, args, callbackContext);
        } catch (InvocationTargetException e) {
            // A JSONException or unchecked exception is rethrown as is; any other checked cause is
            // wrapped, since execute declares only JSONException.
            Throwable cause = e.getCause();
            if (cause instanceof JSONException) {
                throw (JSONException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // True means only that the action was found; the method answers through callbackContext
        // itself, possibly later.
        return true;
    }
}
