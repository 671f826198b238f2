/*
 * Keeps one shared copy of the audio routes the audio engine reports, which are speaker, wired
 * headset and bluetooth, and asks the engine to switch routes. create() registers two callbacks
 * with AudioEngineConnection, which passes service events on to them: one maps the engine's
 * current route code (0, 1, 2) to an AudioRoute, the other rebuilds the list of available routes
 * and may switch routes by itself. Every state change is then passed on to the static listener
 * lists. setAudioRoute sends the route code back to the engine, but while the phone is ringing it
 * only sets the ring speaker and updates the local state.
 */
package com.oblezo.android.media;

import android.content.Context;
import android.os.RemoteException;

import com.ixlator.android.media.auxiliary.EnumsAC;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.media.service.IAudioRouteChangedCallback;
import com.oblezo.android.media.service.IAudioRoutesCallback;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.util.ArrayList;

public class AcAudioManager {
    public static interface AvailableAudioRoutesChanged {
        public void availableRoutesChanged();
    }

    public static interface CurrentAudioRouteChanged {
        public void currentAudioRouteChanged();
    }

    public enum AudioRoute {
        SPEAKER, HEADSET, BLUETOOTH
    }

    public void registerAvailableAudioRoutesChangedCallback(AvailableAudioRoutesChanged callback) {
        availableAudioRoutesChangesCallbacks.add(callback);
    }

    public void unregisterAvailableAudioRoutesChangedCallback(AvailableAudioRoutesChanged callback) {
        availableAudioRoutesChangesCallbacks.remove(callback);
    }

    public void registerCurrentAudioRouteChanged(CurrentAudioRouteChanged callback) {
        currentAudioRouteChangeds.add(callback);
    }

    public void unregisterCurrentAudioRouteChanged(CurrentAudioRouteChanged callback) {
        currentAudioRouteChangeds.remove(callback);
    }

    public static AcAudioManager getInstance() {
        if (instance == null) {
            instance = new AcAudioManager();
        }

        return instance;
    }

    /**
     * Static, so listeners stay registered across getInstance calls and are notified in the order
     * they registered.
     */
    private static ArrayList<AvailableAudioRoutesChanged> availableAudioRoutesChangesCallbacks = new ArrayList<AvailableAudioRoutesChanged>();
    private static ArrayList<CurrentAudioRouteChanged> currentAudioRouteChangeds = new ArrayList<CurrentAudioRouteChanged>();

    protected static final String TAG = "AcAudioManager";

    public static AcAudioManager instance = null;

    /**
     * True only after setAudioRoute(SPEAKER) has got past the service null check; every other
     * setAudioRoute call resets it to false.
     */
    private boolean outOfCallSpeakerState = false;
    /**
     * Starts as HEADSET until the engine reports a route through the callback set up in create().
     */
    private AudioRoute currentAudioRoute = AudioRoute.HEADSET;
    private ArrayList<AudioRoute> availableAudioRoutes = new ArrayList<AudioRoute>();
    private String currentBluetooth = null;

    public void destroy() {
    }

    public ArrayList<AudioRoute> getAvailableAudioRoutes() {
        // Returns the live list, not a copy, so a caller that changes it changes the state read by
        // isBluetoothAvailable().
        return availableAudioRoutes;
    }

    public void setAvailableAudioRoutes(ArrayList<AudioRoute> availableAudioRoutes) {
        this.availableAudioRoutes = availableAudioRoutes;
    }

    public AudioRoute getCurrentAudioRoute() {
        return currentAudioRoute;
    }

    public void setCurrentAudioRoute(AudioRoute currentAudioRoute) {
        this.currentAudioRoute = currentAudioRoute;
    }

    public String getCurrentBluetooth() {
        return currentBluetooth;
    }

    public void setCurrentBluetooth(String currentBluetooth) {
        this.currentBluetooth = currentBluetooth;
    }

    public boolean isBluetoothAvailable() {
        return isBluetoothAvailable(availableAudioRoutes);
    }

    /**
     * Returns true only when the enable_bluetooth_connection resource is true and the list holds
     * BLUETOOTH; every entry is logged, even after a match.
     */
    public boolean isBluetoothAvailable(ArrayList<AudioRoute> availableAuidoRoutes) {
        boolean result = false;

        if (PicoUtils.getStringBoolean(R.string.enable_bluetooth_connection)) {
            for (AcAudioManager.AudioRoute route : availableAuidoRoutes) {
                Log.d(TAG, "availble route = " + route);

                if (route == AcAudioManager.AudioRoute.BLUETOOTH) {
                    result = true;
                }
            }
        }

        return result;
    }

    private AcAudioManager() {
        Log.d(TAG, "AcAudioManager constructor");
        // Seeds the list with HEADSET then SPEAKER, so it is not empty before the engine's first
        // routes report.
        AudioRoute route = AudioRoute.HEADSET;
        getAvailableAudioRoutes().add(route);
        route = AudioRoute.SPEAKER;
        getAvailableAudioRoutes().add(route);
    }

    /**
     * Must run before the engine sends route events, or they are not seen here; each call adds
     * another pair of callbacks, so each event would be handled once per call.
     */
    public void create() {
        Log.d(TAG, "AcAudioManager create");

        AudioEngineConnection.registerIAudioRouteChangedCallback(new IAudioRouteChangedCallback.Stub() {
            public void AudioRouteChangeWrapperCallback(int currentAURoute) throws RemoteException {
                Log.d(TAG, " new currentAURoute:" + currentAURoute);

                // Codes follow the same mapping setAudioRoute sends, 0 HEADSET, 1 SPEAKER, 2
                // BLUETOOTH; any other code falls back to HEADSET.
                switch (currentAURoute) {
                case 0:
                    setCurrentAudioRoute(AudioRoute.HEADSET);
                    break;
                case 1:
                    setCurrentAudioRoute(AudioRoute.SPEAKER);
                    break;
                case 2:
                    setCurrentAudioRoute(AudioRoute.BLUETOOTH);
                    break;
                default:
                    setCurrentAudioRoute(AudioRoute.HEADSET);
                }
                callCurrentAudioChanged();
            }
        });

        AudioEngineConnection.registerIAudioRoutesCallback(new IAudioRoutesCallback.Stub() {
            public void AudioRoutesWrapperCallback(int headsetAudioRoute, int speakerAudioRoute, int bluetoothAudioRoute,
                    String bluetoothName) throws RemoteException {

                Log.d(TAG, "AudioRoutesWrapperCallback: " + "headsetAudioRoute = " + headsetAudioRoute
                        + ", speakerAudioRoute=" + speakerAudioRoute + ", bluetoothAudioRoute= " + bluetoothAudioRoute
                        + ":" + bluetoothName);
                // Cleared first so the name stays null unless this report shows bluetooth as
                // available.
                setCurrentBluetooth(null);

                boolean switchToBT = false;
                boolean switchToHeadSet = false;
                // Both flags are worked out before the list is cleared, because
                // isBluetoothAvailable() reads the old list. Example: old list [HEADSET, SPEAKER]
                // and bluetoothAudioRoute 1 gives switchToBT; old list with BLUETOOTH and
                // bluetoothAudioRoute 0 gives switchToHeadSet.
                if (bluetoothAudioRoute == 1 && !isBluetoothAvailable()) {
                    switchToBT = true;
                } else if (bluetoothAudioRoute == 0 && isBluetoothAvailable()) {
                    switchToHeadSet = true;
                }

                // Rebuilt from scratch, adding routes in headset, speaker, bluetooth order, and
                // only for flags equal to 1.
                getAvailableAudioRoutes().clear();

                if (headsetAudioRoute == 1) {
                    AudioRoute route = AudioRoute.HEADSET;
                    getAvailableAudioRoutes().add(route);
                }

                if (speakerAudioRoute == 1) {
                    AudioRoute route = AudioRoute.SPEAKER;
                    getAvailableAudioRoutes().add(route);
                }

                if (bluetoothAudioRoute == 1) {
                    setCurrentBluetooth(bluetoothName);
                    AudioRoute route = AudioRoute.BLUETOOTH;
                    getAvailableAudioRoutes().add(route);
                }

                // Listeners see the new list before any automatic switch, and the switch's own
                // current-route event comes later.
                callAudioRoutesChanged();
                if (switchToHeadSet) {
                    setAudioRoute(AudioRoute.HEADSET);
                } else if (switchToBT) {
                    setAudioRoute(AudioRoute.BLUETOOTH);
                }

            }
        });

    }

    protected void callCurrentAudioChanged() {
        for (CurrentAudioRouteChanged cb : currentAudioRouteChangeds) {
            cb.currentAudioRouteChanged();
        }
    }

    protected void callAudioRoutesChanged() {
        for (AvailableAudioRoutesChanged cb : availableAudioRoutesChangesCallbacks) {
            cb.availableRoutesChanged();
        }
    }

    /**
     * The route code is sent only when a service is bound; with no service it just logs, and
     * outOfCallSpeakerState stays false.
     */
    public void setAudioRoute(AudioRoute route) {
        outOfCallSpeakerState = false;
        try {
            IAudioEngineService service = AudioEngineConnection.getService();
            if (service != null) {

                Log.w(TAG, "setting audioroute: " + route);
                int newRoute;
                switch (route) {
                case HEADSET:
                    newRoute = 0;
                    break;
                case SPEAKER:
                    outOfCallSpeakerState = true;
                    newRoute = 1;
                    break;
                case BLUETOOTH:
                    newRoute = 2;
                    break;
                default:
                    newRoute = 0;
                }

                // While ringing the engine is not called. RingManager gets the speaker flag and
                // the current route is set locally, so BLUETOOTH and HEADSET both end up as
                // HEADSET. Example: setAudioRoute(SPEAKER) while ringing sets the ring speaker on
                // and the current route to SPEAKER.
                if (RingManager.isRinging()) {
                    RingManager.setSpeaker(outOfCallSpeakerState);
                    if (outOfCallSpeakerState) {
                        setCurrentAudioRoute(AudioRoute.SPEAKER);
                    } else {
                        setCurrentAudioRoute(AudioRoute.HEADSET);
                    }
                    callCurrentAudioChanged();

                } else {
                    // The current route is not changed here; it is updated when the engine reports
                    // back through the route-changed callback registered in create().
                    service.setAudioRoute(newRoute);
                }
            } else {
                Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Could not set use speaker to " + route, ex);
        }
    }

    /**
     * Plays wait_call.wav from the app's private files directory, mixed with the voice stream. Any
     * failure is ignored, including a null service before binding. It is synchronized with
     * stopIncomingCallBeeping so a start and a stop never overlap.
     */
    public synchronized void startIncomingCallBeeping() {
        try {
            Context context = AndroidAdapter.getContext();
            File file = context.getFileStreamPath("wait_call.wav");
            String fullFilePath = file.getAbsolutePath();

            AudioEngineConnection.getService().startPlayFile(fullFilePath, EnumsAC.FileType.WAV.name(),
                    EnumsAC.MixOption.MIX_WITH_VOICE.name(), -1);
        } catch (Exception e) {
        }
    }

    public synchronized void stopIncomingCallBeeping() {
        try {
            AudioEngineConnection.getService().stopPlayFile();
        } catch (Exception e) {
            // intentionally ignore
        }
    }

    public boolean getOutOfCallSpeakerState() {
        return outOfCallSpeakerState;
    }

    public void setOutOfCallSpeakerState(boolean outOfCallSpeakerState) {
        this.outOfCallSpeakerState = outOfCallSpeakerState;
    }

}
