/*
 * Runs the voice-dialing screen. It shows whether the speech engine and the contact list are
 * ready, lets the main button start or cancel contact recognition, and opens a call or a contact
 * chooser from the recognized contact IDs. onResume registers the readiness callbacks with
 * VocanomManager and the recognition callback with the AcNlpServiceConnection singleton, then sets
 * the text and button from static flags. onPause and onDestroy cancel any running recognition and
 * remove those callbacks. Text and button changes are posted to the inherited handler instead of
 * being applied directly.
 */
package com.oblezo.android.pico.voca;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.acnlp.data.AcNlpUserOption;
import com.ixlator.android.media.acnlp.data.AcNlpUserResult;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.BaseFragment;
import com.oblezo.android.pico.fragments.DialPadFragment;
import com.oblezo.android.pico.fragments.StartFragment;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;

import java.util.ArrayList;
import java.util.List;

public class VocaFragment extends BaseFragment {

    /**
     * Argument key read in onCreateView; when it is true, onResume starts listening once, provided
     * the engine and the contact list are both ready.
     */
    public static final String AUTO_START = "AUTO_START";
    private static final String TAG = "VocaFragment";
    /**
     * Debounce window in milliseconds for starting recognition. After a start or a cancel at
     * t=5000, a press at 5600 is ignored (600 is not over 1000), and a press at 6100 starts
     * listening.
     */
    private static long mainButtonTimeMax = 1000;
    TextView lowerText;
    TextView upperText;
    private ImageView mainBUtton;
    /**
     * Time of the last start or cancel from the main button; 0 means no press yet, so the first
     * press always passes the debounce.
     */
    private long mainButtonTime;
    private Resources resource;
    private boolean autoStart;
    private View fragmentView;

    /**
     * Called by VocanomManager once the contact list is set: clears the status text, enables the
     * main button and shows the idle prompt.
     */
    public VocanomManager.VocaContactListSetCallback vocaContactListSetCallback = new VocanomManager.VocaContactListSetCallback() {
        @Override
        public void contactListSet() {
            setTextWithHandler(upperText, "");
            setButtonHandler(mainBUtton, true);
            setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text));
        }
    };

    /**
     * Called when the engine finishes initializing; the button is enabled only if the contact list
     * is also finished, otherwise the screen waits on contacts.
     */
    public VocanomManager.VocaEngineInitiliazedCallback vocaEngineInitiliazedCallback = new VocanomManager.VocaEngineInitiliazedCallback() {
        @Override
        public void engineInitialized() {
            if(VocanomManager.isListSetFinished){
                setTextWithHandler(upperText, "");
                setButtonHandler(mainBUtton, true);
                setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text));
            }else {
                setTextWithHandler(upperText, resource.getString(R.string.voca_fragment_upper_text_init_contacts));
                setButtonHandler(mainBUtton, false);
                setTextWithHandler(lowerText, "");
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Snapshot of the static flag, used both to pick the UI state and to gate auto start
        // below.
        boolean isEngineInitialized = VocanomManager.isEngineInitlalized;
        Log.d(TAG, "isEngineConnected: " + AcNlpServiceConnection.getInstance().isEngineConnected());
        Log.d(TAG, "isEngineInitialized: " + isEngineInitialized);
        Log.d(TAG, "isInRecognizeState: " + AcNlpServiceConnection.getInstance().isInRecognizeState());

        // Registered on every resume because onPause and a successful recognition both remove this
        // callback.
        AcNlpServiceConnection.getInstance().setRecognitionCallback(acNlpRecognitionCallback);

        VocanomManager.registerVocaContactListSetCallback(vocaContactListSetCallback);
        VocanomManager.registerVocaEngineInitiliazedCallback(vocaEngineInitiliazedCallback);
        Log.d(TAG, "isListSetFinished: " + VocanomManager.isListSetFinished);
        // Three states: engine not ready shows the engine message with the button disabled; engine
        // and list ready enables the button; engine ready with contacts still loading shows the
        // contacts message. The callbacks registered above move the UI forward if the state
        // changes later.
        if (!isEngineInitialized) {
            setTextWithHandler(upperText, resource.getString(R.string.voca_fragment_upper_text_init_engine));
            setButtonHandler(mainBUtton, false);
            setTextWithHandler(lowerText, "");
        }else if(VocanomManager.isListSetFinished){
            setTextWithHandler(upperText, "");
            setButtonHandler(mainBUtton, true);
            setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text));
        }else{
            setTextWithHandler(upperText, resource.getString(R.string.voca_fragment_upper_text_init_contacts));
            setButtonHandler(mainBUtton, false);
            setTextWithHandler(lowerText, "");
        }
        Log.d(TAG, "Autio start: " + autoStart);
        if(autoStart){
            // Cleared before the readiness check, so auto start is tried at most once per flag
            // set; if things are not ready on this resume, later resumes do not retry.
            autoStart = false;
            if(VocanomManager.isListSetFinished && isEngineInitialized){
                startListening();
            }
        }
    }

    /**
     * Does nothing without microphone permission and shows a toast during an active or GSM call;
     * results come back through acNlpRecognitionCallback.
     */
    private void startListening(){
        boolean micPermission = PermissionManager.getInstance().checkPermission(PermissionManagerType.MICROPHONE);
        if(micPermission) {
            if (!MVPhoneCommands.isActiveCall() && !MVPhoneCommands.isInGSMCall()) {
                VocanomManager.recognizeContacts();
            } else {
                Toast.makeText(getActivity(), getString(R.string.voca_fragment_during_call_toast), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Resources come from the application context so the recognition callbacks can read
        // strings.
        resource = AndroidAdapter.getContext().getResources();
        View fragmentView = initFragment(inflater, container, savedInstanceState, R.layout.voca_start_fragment);

        // Add dialview button listener
        ImageView dialView = (ImageView) fragmentView.findViewById(R.id.dialview);
        dialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the button animation, saves DIALPAD as the start fragment state, then
                // swaps in the dial pad with a back stack entry.
                stopListeningAnimation();
                Prefs2.setEnum(Prefs2.PEF.START_FRAGMENT_STATE, StartFragment.StartFragmentState.DIALPAD);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_layout, new DialPadFragment(), null)
                        .addToBackStack(null)
                        .commit();
            }
        });

        mainBUtton = (ImageView) fragmentView.findViewById(R.id.main_button);
        mainBUtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The button toggles: while recognizing it cancels and stamps the time, so an
            // immediate second press cannot restart within the debounce window.
            if (AcNlpServiceConnection.getInstance().isInRecognizeState()) {
                    VocanomManager.cancelRecognition();
                    mainButtonTime = System.currentTimeMillis();
                } else {
                    if (mainButtonTime == 0 || (System.currentTimeMillis() - mainButtonTime) > mainButtonTimeMax)
                    {
                        startListening();
                        mainButtonTime = System.currentTimeMillis();
                    }
                }
            }
        });

        upperText = (TextView) fragmentView.findViewById(R.id.voca_upper_text);
        lowerText = (TextView) fragmentView.findViewById(R.id.voca_lower_text);

        Bundle bundle = getArguments();
        if(bundle!=null){
            // Missing key leaves autoStart false; with no arguments it keeps its field default.
            autoStart = bundle.getBoolean(AUTO_START, false);

        }

        return fragmentView;
    }

    @Override
    public Menu onMyPrepareOptionsMenu(Menu menu) {
        // Leaves the menu unchanged.
        return menu;
    }

    @Override
    public boolean onMyOptionsItemSelected(MenuItem item) {
        // Returns false so no menu item is consumed here.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {return false;}

    @Override
    public void onForeground() {
        Log.d(TAG, "onForeground");
    }

    @Override
    public void onBackground() {
        Log.d(TAG, "onBackground");
        // Stops the listening animation so the button shows its idle background when the screen
        // leaves the foreground.
        stopListeningAnimation();
    }

    // region Recognize callbacks
    IAcNlpRecognitionCallback acNlpRecognitionCallback = new IAcNlpRecognitionCallback() {

        @Override
        public void listening() {
            Log.d(TAG, "listening");
            // Skips the UI update if the inherited handler is not yet set.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // setTextWithHandler posts again, so the text change runs after this
                        // runnable, while the animation starts at once.
                        setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text_recognize));
                        startListeningAnimation();
                    }
                });
            }
        }

        @Override
        public void prepared(boolean result, UICallbackError errorCode) {
            Log.d(TAG, "Prepared: " + result);
            if (result) {
                // On a successful prepare, plays the start beep from the engine folder as 32 kHz
                // 16-bit PCM with voice muted.
                AcNlpServiceConnection.getInstance().playFile(EngineConfiguration.getFolderName()+"/beep_start.raw", EnumsAC.FileType.PCM_32k_16bit, EnumsAC.MixOption.MUTE_VOICE, 1);
            }

        }

        // Dynamic results are not used by this screen.
        @Override
        public void recognizedDynamic(UICallbackError errorCode, AcNlpRecognitionResult acNlpRecognitionResult) {

        }

        @Override
        public void recognizedContacts(UICallbackError errorCode, AcNlpRecognitionResult recognitionResult) {
            Log.d(TAG, "recognizedContacts errorCode: " + errorCode);
            // The animation is stopped for both success and failure.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopListeningAnimation();
                    }
                });
            }

            // Success needs a non-null result with a non-null, non-empty result list; anything
            // else takes the failure branch.
            if (recognitionResult != null && recognitionResult.getResults() != null && recognitionResult.getResults().size() > 0) {
                AcmveApi.setAudioRoute(EnumsAC.audioRouteState.AUDIO_ROUTE_SPEAKER);
                AcNlpServiceConnection.getInstance().playFile(EngineConfiguration.getFolderName()+"/beep_ok.raw", EnumsAC.FileType.PCM_32k_16bit, EnumsAC.MixOption.MUTE_VOICE, 1);
                // Removed so later events skip this fragment until onResume registers it again.
                AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(acNlpRecognitionCallback);
                ArrayList<String> contactList = new ArrayList<>();
                // Show number of results
                String rec = resource.getString(R.string.voca_fragment_number_recognitions);
                // The "**" placeholder is replaced with getNumOfResults() as reported by the
                // result, not the size of contactList built below.
                rec = rec.replace("**", ""+recognitionResult.getNumOfResults());
                setTextWithHandler(lowerText, rec);

                List<AcNlpUserOption> recognitionList;
                for (AcNlpUserResult result : recognitionResult.getResults()) {
                    recognitionList = result.options;
                    for (AcNlpUserOption option : recognitionList) {
                        // A Throwable from one option skips only that option; for example, a
                        // result whose type is null adds none of its options.
                        try {
                            // Options under type "E" are only logged; options of every other type
                            // add their contactId, and duplicates are kept.
                            if(result.type.equals("E")) // type Enterprise results
                            {
                                Log.d(TAG, "We are getting enterpise results?");
                            }
                            else {
                                contactList.add(option.contactId);
                            }
                        } catch (Throwable t) {
                            continue;
                        }
                    }
                }

                // One ID opens DirectYourCallActivity with a single string extra; two or more open
                // VocaContactsResultActivity with the list under the same key; zero IDs, such as
                // when all results are type "E", open nothing.
                if(contactList.size() == 1)
                {
                    Intent myIntent = new Intent(AndroidAdapter.getContext(), DirectYourCallActivity.class);
                    myIntent.putExtra("CONTACT_ID", contactList.get(0)); //Optional parameters

                    startActivity(myIntent);
                }
                else if(contactList.size() > 1)
                {
                    Intent myIntent = new Intent(AndroidAdapter.getContext(), VocaContactsResultActivity.class);

                    myIntent.putStringArrayListExtra("CONTACT_ID", contactList);

                    startActivity(myIntent);
                }

            } else {
                // Failure path: routes audio to the speaker, plays the failed beep, restores the
                // idle prompt, then toasts and cancels recognition.
                Log.d(TAG, "Something is null!");
                AcmveApi.setAudioRoute(EnumsAC.audioRouteState.AUDIO_ROUTE_SPEAKER);
                AcNlpServiceConnection.getInstance().playFile(EngineConfiguration.getFolderName()+"/beep_failed.raw", EnumsAC.FileType.PCM_32k_16bit, EnumsAC.MixOption.MUTE_VOICE, 1);
                setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text));
                // Toast results
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(AndroidAdapter.getContext(), resource.getString(R.string.voca_fragment_no_cotacts), Toast.LENGTH_LONG);
                            toast.show();
                            // Cancelled after the toast is shown, in the same posted runnable.
                            VocanomManager.cancelRecognition();
                        }
                    });
                }
            }
        }

        // Device results are not used by this screen.
        @Override
        public void recognizedDevices(UICallbackError errorCode, String jsonResponse) {

        }

    };
    // endregion

    private void startListeningAnimation() {
        // Switches the button to the recognition background and starts its frame animation when
        // the state drawable is animated.
        Log.d(TAG, "Start listening");
        if (mainBUtton == null) {
            Log.d(TAG, "mainButton - null");
        } else {
            // Cleared so the state list resolves to its non-pressed drawable before the current
            // drawable is read.
            mainBUtton.setPressed(false);
            mainBUtton.setBackgroundResource(R.drawable.btn_recognition);
            // Precondition: the btn_recognition background must be a StateListDrawable, since it
            // is cast directly.
            StateListDrawable background = (StateListDrawable) mainBUtton.getBackground();
            Drawable current = background.getCurrent();

            // If the current state is not an AnimationDrawable, the background is changed but
            // nothing animates.
            if (current instanceof AnimationDrawable) {
                AnimationDrawable frameAnimation = (AnimationDrawable) current;
                frameAnimation.start();
                // Made visible with a restart, then a layout is requested so the started animation
                // is drawn.
                frameAnimation.setVisible(true, true);
                mainBUtton.requestLayout();
                Log.d(TAG, "Animation started");
            }
        }
    }

    private void stopListeningAnimation() {
        // Safe to call with no animation running; it still resets the background to
        // btn_speak_main.
        Log.d(TAG, "Stop listening");
        if (mainBUtton != null) {
            // Precondition: the current background must be a StateListDrawable, whichever drawable
            // the button shows.
            StateListDrawable background = (StateListDrawable) mainBUtton.getBackground();
            Drawable current = background.getCurrent();

            if (current instanceof AnimationDrawable) {
                AnimationDrawable frameAnimation = (AnimationDrawable) current;
                frameAnimation.stop();
                Log.d(TAG, "Animation Stopped");
            }
            // The idle background is restored even when no animation was found.
            mainBUtton.setBackgroundResource(R.drawable.btn_speak_main);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only logs; setup happens in onCreateView and onResume.
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Cancels a running recognition and removes the callback so no result reaches a destroyed
        // fragment.
        if(AcNlpServiceConnection.getInstance().isInRecognizeState()){
            VocanomManager.cancelRecognition();
        }
        AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(acNlpRecognitionCallback);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Undoes the onResume registrations in the same order and cancels a running recognition
        // before the screen is paused.
        VocanomManager.unregisterVocaContactListSetCallback(vocaContactListSetCallback);
        VocanomManager.unregisterVocaEngineInitiliazedCallback(vocaEngineInitiliazedCallback);
        if(AcNlpServiceConnection.getInstance().isInRecognizeState()){
            VocanomManager.cancelRecognition();
        }
        // Stops the animation here because a cancelled recognition may not deliver a result that
        // would stop it.
        stopListeningAnimation();
        AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(acNlpRecognitionCallback);
        super.onPause();
    }

    /**
     * Posts the text change to the inherited handler, which must be non-null here; the runnable
     * uses the view reference captured at call time.
     */
    private void setTextWithHandler(final TextView view, final String string){
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setText(string);
            }
        });
    }

    /**
     * Posts the enabled state to the inherited handler, so it applies after any earlier queued
     * text updates.
     */
    private void setButtonHandler(final ImageView btn, final boolean mode){
        handler.post(new Runnable() {
            @Override
            public void run() {
                btn.setEnabled(mode);
            }
        });
    }
}
