/*
 * Describes one action read from a GUI XML element: its command, target id, value and optional
 * parameter rules. A wheel trigger in the element is registered as a key action on the owning
 * GuiBase. For the PlaySound commands the action also owns a MediaPlayer. startPlaying loads value
 * as a file under the preferred GUI directory and starts it once prepared; stopPlaying or playback
 * completion releases it.
 */
package no.torsadex.gui;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;

import java.io.IOException;

import no.torsadex.Debugger;
import no.torsadex.Global;

import org.xmlpull.v1.XmlPullParser;

public class GuiAction {
	
	public enum ExternalTrigger {
		NOT_USED,
		WHEEL_PRESSED,
		WHEEL_RELEASED,
		WHEEL_HOLD,
		WHEEL_CW,
		WHEEL_CCW
	}

	public enum EnumGuiActionCommand {
		None,
		GotoPage,
		GotoGroup,
		GotoPreviousPage,
		GotoSystemPage,
		NewState,
		NewValue,
		Open,
		Close,
		OpenWeb,
		Show,
		Hide,
		CallNumber,
		OpenChat,
		OpenWebView,
		PlaySound,
		PlaySoundLoop,
		StayAwake,
		ServerCommand
	}

    public String id;
    public String value;
    public EnumGuiActionCommand actionCommand;
    public ExternalTrigger extTrigger;
    public Object parent;
    /**
     * Owned by this action; set by startPlaying and cleared by stopPlaying, by a load error or by
     * the completion listener.
     */
    private MediaPlayer mediaPlayer;
    public ParamType paramType;
    public int paramMinLength;
    public int paramMaxLength;
    
    public enum ParamType {
    	None,
    	Pin,
    	NordanPin
    }

    public GuiAction(Object parent, XmlPullParser parser) {
        this.parent = parent;
        // paramType is defaulted here rather than in parseAttributes, so a later re-parse keeps
        // the earlier paramType, min length and max length unless the new element sets them.
        paramType = ParamType.None;
        parseAttributes(parser);
    }

    public void parseAttributes(XmlPullParser parser) {
        // id, value, command and trigger are reset before reading, so attributes missing from the
        // element fall back to null, None and NOT_USED.
        id = null;
        value = null;
        actionCommand = EnumGuiActionCommand.None;
        extTrigger = ExternalTrigger.NOT_USED;

        int cnt = parser.getAttributeCount();

        for (int i = 0; i < cnt; i++) {
            String attrib = parser.getAttributeName(i);
            // This local value shadows the field, which is written only through this.value.
            String value = parser.getAttributeValue(i);

            if (attrib.equalsIgnoreCase("id")) {
            	id = value;
            } else if (attrib.equalsIgnoreCase("value")) {
            	this.value = value;
            } else if (attrib.equalsIgnoreCase("extTrigger")) {
            	try {
					// An unknown name leaves the trigger at NOT_USED, so the switch below
					// registers nothing for it.
					extTrigger = ExternalTrigger.valueOf(value);
				} catch (IllegalArgumentException ex) {
					Debugger.e("action", "Unknown external trigger " + value);
				}
                
            	Log.d("gui", "Parse externally triggered action: " + extTrigger.toString());

                // Registration happens as soon as the attribute is read, and only when the parent
                // is a GuiBase. Pressing, releasing and holding the wheel map to ENTER down, up
                // and held; clockwise and counter-clockwise turns map to DPAD_DOWN and DPAD_UP
                // key-down actions.
                if (parent instanceof GuiBase) {
                    switch (extTrigger) {
                        case WHEEL_PRESSED:
                            ((GuiBase)parent).addKeyDownAction(KeyEvent.KEYCODE_ENTER, this);
                            break;
                        case WHEEL_RELEASED:
                            ((GuiBase)parent).addKeyUpAction(KeyEvent.KEYCODE_ENTER, this);
                            break;
                        case WHEEL_HOLD:
                            ((GuiBase)parent).addKeyHeldAction(KeyEvent.KEYCODE_ENTER, this);
                            break;
                        case WHEEL_CW:
                            ((GuiBase)parent).addKeyDownAction(KeyEvent.KEYCODE_DPAD_DOWN, this);
                            break;
                        case WHEEL_CCW:
                            ((GuiBase)parent).addKeyDownAction(KeyEvent.KEYCODE_DPAD_UP, this);
                            break;
                        default:
                            break;
                    }
                }
                
            } else if (attrib.equalsIgnoreCase("action")) {
            	try {
					actionCommand = EnumGuiActionCommand.valueOf(value);
				} catch (IllegalArgumentException e) {
					// An unknown command becomes None instead of failing the parse.
					actionCommand = EnumGuiActionCommand.None;
					Log.e("Parse", "GuiAction.parseAttributes() Error - unknown action value: [" + value + "]");
				}
            } else if (attrib.equalsIgnoreCase("paramType")) {
            	try {
					paramType = ParamType.valueOf(value);
				} catch (IllegalArgumentException e) {
					Debugger.e("action", "Unknown parameter type " + value);
				}
            } else if (attrib.equalsIgnoreCase("paramMinLength")) {
            	try {
					// A non-numeric length is logged and leaves the previous value, which is 0 for
					// a new action.
					paramMinLength = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					Debugger.e("action", "Invalid parameter min length " + value);
				}
            } else if (attrib.equalsIgnoreCase("paramMaxLength")) {
            	try {
					paramMaxLength = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					Debugger.e("action", "Invalid parameter max length " + value);
				}
            }
        }
    }
    
    public void startPlaying() {
    	// Check if we are already playing this sound. If so, there is no need to do anything else.
    	if (mediaPlayer!=null && mediaPlayer.isLooping()) {
    		Log.d("sound", "Already playing sound " + value);
    		return;
    	}
    	
    	// value is appended directly to the GUI directory URI; for example, value "chime.mp3"
    	// names chime.mp3 inside that directory.
    	Uri uri = Uri.parse(Global.getUser().getPreferredGui().getGuiDir().toURI() + value);
    	Log.d("sound", "Start playing " + uri + ", looping=" + (actionCommand == EnumGuiActionCommand.PlaySoundLoop));
    	
    	// Any previous player is released before the new one replaces the field, so the old player
    	// is not left unreleased.
    	stopPlaying();
    	mediaPlayer = new MediaPlayer();
    	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	try {
			mediaPlayer.setDataSource(Global.getContext(), uri);
		} catch (IOException e) {
			Debugger.e("action", "Error loading sound file");
			mediaPlayer.release();
			mediaPlayer = null;
			return;
		}
    	mediaPlayer.setLooping(actionCommand == EnumGuiActionCommand.PlaySoundLoop);
    	mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
    		@Override
    		public void onPrepared(MediaPlayer mp) {
    	    	// Media is ready to play. Start playing it
    			mp.start();
    		}
    	});
    	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Playback has finished (can only happen if looping is off)
				mp.reset();
				mp.release();
				// The field is cleared only if it still refers to this player, so a newer player
				// started in the meantime is not dropped.
				if (mediaPlayer == mp) {
					mediaPlayer = null;
				}
			}
		});
    	// Preparation is asynchronous; playback begins in onPrepared.
    	mediaPlayer.prepareAsync();
    }
    
    public void stopPlaying() {
    	Log.d("sound", "Stop playing " + value);
    	if (mediaPlayer!=null) {
    		// stop is called only while the player is playing, and reset and release follow in
    		// either case; with no player the method only logs.
    		if (mediaPlayer.isPlaying()) {
	    		mediaPlayer.stop();
    		}
    		mediaPlayer.reset();
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}
    }
}
