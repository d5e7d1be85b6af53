/*
 * Shows a volume panel with a microphone gain slider, a speaker slider and a boost checkbox for
 * each. Microphone changes go to AudioSettings, multiplied by the boost factor while the mic box
 * is checked, and a slider at zero switches the icon to muted. Speaker changes are scaled from a 0
 * to 100 percentage to the AudioManager stream volume and are also sent to AudioSettings, which
 * receives 400 instead while speaker boost is checked. Each slider and box change is recorded
 * through mTracker, and a default button reloads the controls from AudioSettings.
 */
package app.contactdetails;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.Frynga.R;

import audio.control.AudioDeviceProfile;
import audio.control.AudioSettings;

import logging.Logger;

public class VolumeControlFragment extends BaseDetailFragment
{
    private SeekBar microphoneSeekBar;
    private SeekBar speakerSeekBar;

    private ImageView microphoneIcon;
    private ImageView speakerIcon;

    private Button microphoneDefaultButton;

    private CheckBox speakerBoostBox;
    private CheckBox microphoneBoostBox;

    /**
     * Read from AudioSettings in onCreateView and used only for the initial speaker position; the
     * speaker listener asks AudioSettings for the stream again on every change.
     */
    private int streamType = AudioManager.STREAM_VOICE_CALL;
    private AudioManager audioManager;
    final int minVolume = 0;
    /**
     * The stored gain that showVolumeToast treats as muted. It lies between the low and high
     * thresholds, so it is checked before them.
     */
    final int mutedThreshold = 75;
    final int maxMicVolume = 400;
    final int lowVolumeThreshold = 60;
    final int highVolumeThreshold = 350;
    /**
     * Multiplier applied to mic slider positions above 0 while mic boost is checked; position 50
     * sends 200.
     */
    final int boostFactor = 4;
    final int maxSpeakerVolume = 400; // This value is used when the switch is on, no limit for slider.
    /**
     * Mirrors the icon last set by updateMicrophoneIcon.
     */
    boolean micMuted = false;

    public VolumeControlFragment()
    {
        mTitle = "Volume Control";
    }

    /**
     * This is just a small Toast message to inform the user about some information.
     */
    private void showVolumeToast()
    {
        // Example: a stored gain of 75 shows the muted toast, 40 and 360 show the low and high
        // volume toasts, and 200 shows none.
        int micVolume = AudioSettings.getInstance().getMicGainPercentage( true );

        if( micVolume == mutedThreshold )
        {
            getApp().userAccountListener.showToast( getBaseResources().getString( R.string.VolumeControlActivity_ToastMuted ), Toast.LENGTH_LONG, Gravity.CENTER );
        }
        else if( micVolume <= lowVolumeThreshold || micVolume >= highVolumeThreshold )
        {
            int toastTextId = micVolume <= lowVolumeThreshold ? R.string.VolumeControlActivity_ToastLowVolume : R.string.VolumeControlActivity_ToastHighVolume;
            getApp().userAccountListener.showToast( getBaseResources().getString( toastTextId ), Toast.LENGTH_LONG, Gravity.CENTER );
        }
    }

    /**
     * This will just set an icon on the microphone slider
     *
     */
    private void updateMicrophoneIcon( boolean isMuted )
    {
        if( isMuted )
        {
            microphoneIcon.setBackgroundResource( R.drawable.ic_mic_off_white_36dp );
            micMuted = true;
        }
        else
        {
            microphoneIcon.setBackgroundResource( R.drawable.ic_mic_white_36dp );
            micMuted = false;
        }
    }

    public static int getLayoutIds()
    {
        return R.layout.fragment_volume_control;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View theView = inflater.inflate( getLayoutIds(), container, false);

        theView.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // we can handle all clicks here on this view to make sure the click will not fall through
            }
        } );

        Bundle restoredArguments = savedInstanceState != null ? savedInstanceState : getArguments();

        // Used to read and set the stream volume behind the speaker slider.
        audioManager = (AudioManager) getApp().getSystemService( Context.AUDIO_SERVICE );

        microphoneIcon = theView.findViewById( R.id.imageviewMicrophone );
        microphoneIcon.setColorFilter( ContextCompat.getColor(getBaseActivity(), R.color.SliderIcons));

        speakerIcon = theView.findViewById( R.id.imageviewSpeaker );
        speakerIcon.setColorFilter( ContextCompat.getColor(getBaseActivity(), R.color.SliderIcons));

        microphoneDefaultButton = theView.findViewById( R.id.Btn_MicrophoneVolumeDefault );

        microphoneDefaultButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // setProgress and setChecked notify the listeners below when the value changes, so
                // resetting the controls also writes to AudioSettings and the stream volume and
                // records events. The getters are called with false here, while start-up uses
                // true.
                microphoneSeekBar.setProgress( AudioSettings.getInstance().getMicGainPercentage( false ) );
                speakerBoostBox.setChecked( AudioSettings.getInstance().isBoostSpeakerVolume( false ) );
                microphoneBoostBox.setChecked( AudioSettings.getInstance().isBoostMicVolume( false ) );

                // The speaker falls back to 100 percent unless the stream is music or voice call;
                // for those, the device profile's volume for that stream is used.
                int volume = 100;
                if(AudioSettings.getInstance().getStreamType() == AudioManager.STREAM_MUSIC)
                {
                    volume = AudioDeviceProfile.getInstance().getMusicVolume();
                }
                else if(AudioSettings.getInstance().getStreamType() == AudioManager.STREAM_VOICE_CALL)
                {
                    volume = AudioDeviceProfile.getInstance().getCallVolume();
                }
                speakerSeekBar.setProgress( volume );
            }
        } );

        // init the microphone slider
        microphoneSeekBar = theView.findViewById( R.id.MicrophoneVolumeSeekbar );
        microphoneSeekBar.setMax( maxMicVolume );

        int micGain = AudioSettings.getInstance().getMicGainPercentage( true );

        // Set before the listener is attached, so loading the stored gain neither writes it back
        // nor records an event. The listener also reads microphoneBoostBox, which is assigned only
        // further down.
        microphoneSeekBar.setProgress( micGain );
        microphoneSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
            {
                // In case switch is on, the value will be raised by default boost factor (4).
                int newVolume = progress;
                // Position 0 stays 0 even with boost, and the icon follows the slider position
                // rather than the boosted value.
                if (progress > 0 && microphoneBoostBox.isChecked())
                {
                    newVolume = progress * boostFactor;
                }

                AudioSettings.getInstance().setMicrophoneVolume( newVolume );

                updateMicrophoneIcon( progress == 0 );

                mTracker.trackEvent( getBaseActivity().getResources().getString( R.string.AnalyticsCategories_VolumeControl ),
                    getBaseActivity().getResources().getString( R.string.AnalyticsEventAction_MicVolChanged ),
                    getBaseActivity().getResources().getString( R.string.AnalyticsEventLabel_TotalClicks ), 1L );
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar )
            {
            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar )
            {
                // The toast checks the stored gain only when the drag ends, not on each step.
                showVolumeToast();
            }
        } );

        streamType = AudioSettings.getInstance().getStreamType();

        // init the speakerSeekBar slider
        speakerSeekBar = theView.findViewById( R.id.SpeakerVolumeSeekbar );

        speakerSeekBar.setMax( 100 ); // fix 100 = percentage volume control

        int maxV = audioManager.getStreamMaxVolume( streamType );
        int currV = audioManager.getStreamVolume( streamType );
        // Converts the current stream volume into a percentage: volume 5 of a maximum of 15 gives
        // 33.3, which is truncated to position 33.
        double dstream = currV;
        dstream = dstream / maxV * 100.0;
        // Set before the listener is attached, so opening the panel does not change the stream
        // volume.
        speakerSeekBar.setProgress( (int) dstream );

        speakerSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
            {
                double newVolume = progress;

                mTracker.trackEvent( getBaseActivity().getResources().getString( R.string.AnalyticsCategories_VolumeControl ),
                    getBaseActivity().getResources().getString( R.string.AnalyticsEventAction_SpeakerVolChanged ),
                    getBaseActivity().getResources().getString( R.string.AnalyticsEventLabel_TotalClicks ), 1L );

                // The stream and its maximum are read again on every change, so a stream switch
                // after the panel opened is followed.
                int maxVolume = audioManager.getStreamMaxVolume( AudioSettings.getInstance().getStreamType() );
                // Maps the percentage back to stream steps: position 50 with a maximum of 7 gives
                // 3.5, which is set as 3, so several positions share one stream step.
                newVolume = (double)progress / 100.0;
                newVolume = newVolume * (double)maxVolume;

                Logger.debug("VOLUME", "VolumeControl -> onProgressChanged(), "
                            + "old: " +audioManager.getStreamVolume(AudioSettings.getInstance().getStreamType()) + ", "
                            + "value: " + progress + ", "
                            + "max: " + maxVolume + ", "
                            + "volume: " + newVolume);

                /*
                 * This is where you set the volume based on the SeekBar
                 * progress.
                 */
                audioManager.setStreamVolume( AudioSettings.getInstance().getStreamType(), (int)newVolume, 0 );

                // In case switch is on, we will still apply higher than allowed slider volume to the SDK.
                AudioSettings.getInstance().setSpeakerVolume( speakerBoostBox.isChecked() ? maxSpeakerVolume : progress );
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar )
            {
            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar )
            {
            }
        } );

        // init the speakerSeekBar boost box
        speakerBoostBox = theView.findViewById( R.id.CheckBox_BoostSpeakerVolume );
        // Set before its listener is attached, so the stored boost setting is not written back at
        // start-up.
        speakerBoostBox.setChecked( AudioSettings.getInstance().isBoostSpeakerVolume( true ) );
        speakerBoostBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {

                String eventLabel = isChecked ? "[on]" : "[off]";

                mTracker.trackEvent( getBaseActivity().getResources().getString( R.string.AnalyticsCategories_VolumeControl ),
                    getBaseActivity().getResources().getString( R.string.AnalyticsEventAction_SpeakerBoost ) + eventLabel,
                    getBaseActivity().getResources().getString( R.string.AnalyticsEventLabel_TotalClicks ), 1L );

                // Boost is stored first, then the speaker volume is rewritten: 400 while checked,
                // otherwise the slider position, so turning boost off brings back the slider's
                // level.
                AudioSettings.getInstance().setSpeakerBoost( isChecked );

                int newSpeakerVolume = speakerSeekBar.getProgress();
                if(speakerBoostBox.isChecked())
                    newSpeakerVolume = maxSpeakerVolume;

                AudioSettings.getInstance().setSpeakerVolume( newSpeakerVolume );
            }
        } );

        // init the microphone boost box
        microphoneBoostBox = theView.findViewById( R.id.CheckBox_BoostMicrophoneVolume );
        // Set before its listener is attached, in the same way as the speaker box.
        microphoneBoostBox.setChecked( AudioSettings.getInstance().isBoostMicVolume( true ) );
        microphoneBoostBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                String eventLabel = isChecked ? "[on]" : "[off]";

                mTracker.trackEvent( getBaseActivity().getResources().getString( R.string.AnalyticsCategories_VolumeControl ),
                    getBaseActivity().getResources().getString( R.string.AnalyticsEventAction_MicBoost ) + eventLabel,
                    getBaseActivity().getResources().getString( R.string.AnalyticsEventLabel_TotalClicks ), 1L );

                AudioSettings.getInstance().setMicBoost( isChecked );

                // Recomputes the mic volume the same way the slider does: position 30 gives 120
                // with boost on and 30 with it off.
                int newMicVolume = microphoneSeekBar.getProgress();
                if(microphoneBoostBox.isChecked())
                {
                    newMicVolume *= boostFactor;
                }
                AudioSettings.getInstance().setMicrophoneVolume( newMicVolume );
            }
        } );

        FloatingActionButton closeButton = theView.findViewById( R.id.close_subview );

        closeButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Shown in a pane of the in-call screen, the control closes itself there; as a
                // detail screen, back closes it.
                if( getParentFragment() != null )
                    getFragmentManager().beginTransaction().remove( VolumeControlFragment.this ).commit();
                else
                    getActivity().onBackPressed();
            }
        } );

        return theView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // This resyncs the icon with the stored gain on return.
        updateMicrophoneIcon( AudioSettings.getInstance().getMicGainPercentage( true ) == 0 );
    }
}
