/*
 * Models one configurable on-screen element built from XML. parseSelf reads its attributes, and a
 * list of GuiState entries decides which formatting, text and actions apply at any moment.
 * Controller replies reach processTCPcommand, commands from other elements reach
 * processGuiCommand, and value broadcasts reach controlValueChanged; each picks a state and pushes
 * formatting or text to the lazily created guiBaseView. Pointer callbacks apply the state of the
 * matching type and run its actions, and a release can also forward guiCommand to the element
 * named by controlId. drawView creates the view on first show, then sendRefresh fetches the
 * current value from a local source or by sending a controller command.
 */
package no.torsadex.gui;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.ControllerCommand;
import no.torsadex.gui.drawing.Button;
import no.torsadex.gui.drawing.CameraView;
import no.torsadex.gui.drawing.Gauge;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.gui.drawing.GuiDateTimeView;
import no.torsadex.gui.drawing.GuiHeatSceneView;
import no.torsadex.gui.drawing.GuiSliderView;
import no.torsadex.gui.drawing.GuiWeatherView;
import no.torsadex.gui.drawing.GuiWebView;
import no.torsadex.gui.drawing.GuiWeekTimerView;
import no.torsadex.handlers.AuthHandler;
import no.torsadex.handlers.UrlMatchIdHandler;
import no.torsadex.services.ComService;

import org.xmlpull.v1.XmlPullParser;

public class GuiElement extends GuiBase {

    /**
     * Parsed from the style attribute. toggle changes how Button elements react to commands and
     * replies, and unknown names fall back to None.
     */
    protected EnumGuiElementStyle elementStyle;
    /**
     * Set from guiCmd. On release it is forwarded with guiCommandValue to the element whose id is
     * controlId, and processGuiCommand reacts only to commands equal to it.
     */
    public EnumGuiCommand guiCommand;
    /**
     * Optional value for guiCommand; for toggle buttons it is the text or number that marks the
     * button as selected.
     */
    public String guiCommandValue;
    /**
     * matchId names the object this element tracks. The values url, curuser and curtime and the
     * setting: prefix are served locally in sendRefresh, and for url the url field is the lookup
     * key.
     */
    public String url, matchId;
    public GuiText textInformation;
    /**
     * Every lookup below checks this list in order, so the first matching entry wins;
     * processTCPcommand differs and keeps the last match.
     */
    public ArrayList<GuiState> stateList;
    public GuiState guiStateStep;    //last matching Step state, its actions are run on release
    public boolean vertical;
    public boolean hasPointerEvents;
    public String properties;
    private String controlValue;   //last value set through setControlValue
    private ArrayList<GuiBase> controlListeners = new ArrayList<GuiBase>();   //elements notified when the control value changes

    public GuiElement(Container parentP, XmlPullParser xpp) {
        super(parentP, xpp);
        this.guiStateStep = null;
        this.stateList = new ArrayList<GuiState>();
    }


    /**
     * Names must match guiCmd attribute values exactly, since parseSelf uses the case-sensitive
     * valueOf; None means nothing is forwarded on release.
     */
    public enum EnumGuiCommand {None, key, keyClear, cancel, keyMon,keyTues,keyWed,keyThur,keyFri,keySat,keySun, inc, status, stateValue, dec, sub, add, save, delete, enable, setScene, alarmArm, alarmDisarm, alarmPartArm, textEdit, textStatus, elementHidden}

    /**
     * Read from the style attribute with the same exact-case rule: for example, style="Toggle"
     * fails to parse, is logged, and leaves None.
     */
    public enum EnumGuiElementStyle {None, push, toggle, backBtn, Web, image, lyse, DateTimePicker}

    @Override
    protected void parseSelf(XmlPullParser xpp) {
        // Resets each field this method may set, so an attribute missing from the tag leaves the
        // default rather than an earlier value.
        url = null;
        matchId = null;
        guiCommand = EnumGuiCommand.None;
        elementStyle = EnumGuiElementStyle.None;
        guiCommandValue = null;
        parseCommonAttributes(xpp);

        // Assigned after parseCommonAttributes, so the element starts shown whatever that call
        // left; controlValueChanged may hide it later.
        isElementShown = true;

        // Attribute names are matched ignoring case, but enum values are not; attribute names not
        // listed below are ignored here.
        int attCount = xpp.getAttributeCount();
        for (int j = 0; j < attCount; j++) {
            String attr = xpp.getAttributeName(j);
            String aValue = xpp.getAttributeValue(j);
            if (attr.equalsIgnoreCase("style")) {
                try {
                    elementStyle = EnumGuiElementStyle.valueOf(aValue);
                } catch (IllegalArgumentException e) {
                    Debugger.scope("GuiElement", "ERROR: Cant parse element style [" + aValue + "] for element id [" + id + "]");
                    elementStyle = EnumGuiElementStyle.None;
                }

            } else if (attr.equalsIgnoreCase("guiCmd")) {
                try {
                    guiCommand = EnumGuiCommand.valueOf(aValue);
                } catch (IllegalArgumentException e) {
                    Debugger.scope("GuiElement", "ERROR: Cant parse gui command [" + aValue + "]");
                    guiCommand = EnumGuiCommand.None;
                }
            } else if (attr.equalsIgnoreCase("guiCmdValue")) {
                guiCommandValue = aValue;
            } else if (attr.equalsIgnoreCase("matchId")) {
                matchId = aValue;
                // A curtime element has the root start its curtime task as soon as the element is
                // parsed; sendRefresh then fills in the time text.
                if (matchId.equals("curtime")) {
                    root.startCurtimeTask();
                }
            } else if (attr.equalsIgnoreCase("url")) {
                url = aValue;
            } else if (attr.equalsIgnoreCase("orientation")) {
                // Only the value vertical, in any case, sets the flag; any other value leaves it
                // unchanged.
                if (!TextUtils.isEmpty(aValue) && aValue.equalsIgnoreCase("vertical")) {
                    vertical = true;
                }
            } else if (attr.equalsIgnoreCase("prop")) {
                properties = aValue;
            }
        }
        // Built after the attribute loop from the same parser, so it reads this tag's text
        // settings.
        textInformation = new GuiText(xpp, this);
    }

    @Override
    public void addAllImagesAndFilesToList() {
        //add image on element itself
        if (this.iconName != null && imgW > 0 && imgH > 0) {
            if (elementType == EnumGuiElementType.Button || elementType == EnumGuiElementType.Image) {
                super.addImageNameWithDimensionsToList(iconName, imgW, imgH);
            }
        }

        // HeatScene elements list none of their state images, symbol images or sounds, and their
        // own icon was skipped above, so only the base class entries remain.
        if (this.elementType != EnumGuiElementType.HeatScene) {
            //insert image names from guistate objects and actionsList
            //insert image names from stateList
            for (GuiState gs : this.stateList) {
                if (gs.textInformation.textFormat != null) {
                    // A format containing %st: names a symbol table, and each symbol image in it
                    // is listed at the element's icon size imgW by imgH.
                    if (gs.textInformation.textFormat.contains("%st:")) {
                        //this is a symbol table
                        GuiSymbolTable st = this.root.getSymbolTable(gs.textInformation.textFormat);
                        if (st != null) {
                            for (GuiSymbol sym : st.symbolList) {
                                if (sym.imageName != null) {
                                    super.addImageNameWithDimensionsToList(sym.imageName, imgW, imgH);
                                }
                            }
                        }
                    }
                }
                if (gs.backgroundImageName != null) {
                    // Nothing is listed when w or h is not positive. A Gauge knob gets the needle
                    // length as width, Slider knobs are square at the knob height, Slider fill and
                    // background get only the fill height, WeekTimer scene states get the knob
                    // size for the element height, and everything else gets the full element size;
                    // -1 is passed for a dimension left open.
                    if (w > 0 && h > 0) {
                        if (this.elementType == EnumGuiElementType.Gauge && gs.stateType == GuiState.EnumGuiStateType.Knob) {
                            int knobLength = Gauge.needleLength(w);
                            super.addImageNameWithDimensionsToList(gs.backgroundImageName, knobLength, -1);
                        } else if (this.elementType == EnumGuiElementType.Slider && (gs.stateType == GuiState.EnumGuiStateType.Knob || gs.stateType == GuiState.EnumGuiStateType.KnobPressed)) {
                            int knobSize = GuiSliderView.sliderKnobHeight(this);
                            super.addImageNameWithDimensionsToList(gs.backgroundImageName, knobSize, knobSize);
                        } else if (this.elementType == EnumGuiElementType.Slider && (gs.stateType == GuiState.EnumGuiStateType.Fill || gs.stateType == GuiState.EnumGuiStateType.Bck)) {
                            int fillWidth = GuiSliderView.sliderFillHeight(this);
                            super.addImageNameWithDimensionsToList(gs.backgroundImageName, -1, fillWidth);
                        } else if(this.elementType == EnumGuiElementType.WeekTimer && gs.stateType == GuiState.EnumGuiStateType.Scene){
                            Point knobSize = GuiWeekTimerView.getKnobSize(this.h);
                            super.addImageNameWithDimensionsToList(gs.backgroundImageName, knobSize.x, knobSize.y);
                        }
                        else {
                            super.addImageNameWithDimensionsToList(gs.backgroundImageName, w, h);
                        }
                    }
                }

                // State icons are listed only for Buttons with a positive icon size and for
                // WeekTimer scene states.
                if (gs.iconName != null) {
                    if (this.elementType == EnumGuiElementType.Button && imgW > 0 && imgH > 0) {
                        super.addImageNameWithDimensionsToList(gs.iconName, imgW, imgH);
                    } else if (elementType == EnumGuiElementType.WeekTimer && gs.stateType == GuiState.EnumGuiStateType.Scene) {
                        Point knobSize = GuiWeekTimerView.getKnobSize(this.h);
                        super.addImageNameWithDimensionsToList(gs.iconName, knobSize.x, knobSize.y);
                    }
                }

                // Sound actions carry their file name in value, so each one is added as a file to
                // fetch.
                for (GuiAction ga : gs.actionList) {
                    if (ga.actionCommand == GuiAction.EnumGuiActionCommand.PlaySound || ga.actionCommand == GuiAction.EnumGuiActionCommand.PlaySoundLoop) {
                        addFileToList(ga.value);
                    }
                }
            }
        }
        super.addAllImagesAndFilesToList();
    }


    /**
     * Returns the first state, in list order, that fits. A DEFAULT state fits anything, so one
     * placed early hides the states after it. With rcvValue null, ARRAY_INDEX always fits and
     * EQUAL or NOT_EQUAL compare rcvNum with matchValue parsed as a float. With rcvValue set, only
     * EQUAL and NOT_EQUAL compare strings. For example, states [EQUAL "1", DEFAULT] give the EQUAL
     * state for "1" and DEFAULT for "2"; without the DEFAULT state, "2" gives null.
     */
    public GuiState getGuiStateWithMatch(final String rcvValue, final double rcvNum) {
        for (GuiState gs : this.stateList) {
                if (gs.matchType == GuiState.EnumGuiStateMatchType.DEFAULT) {
                    return gs;
                } else if (rcvValue == null) {
                    //매치 값이 숫자일경우는  로직값과  입력받은 값을 비교해 일치하면 해당 상태 정보를 돌려준다.
                    if (gs.matchType == GuiState.EnumGuiStateMatchType.ARRAY_INDEX) {
                        return gs;
                    }
                    if (gs.matchType != GuiState.EnumGuiStateMatchType.NOT_EQUAL && gs.matchType != GuiState.EnumGuiStateMatchType.EQUAL) {
                        continue;
                    }
                    float f = Float.parseFloat(gs.matchValue);
                    if (gs.matchType == GuiState.EnumGuiStateMatchType.NOT_EQUAL && f == rcvNum) {
                        continue;
                    } else if (gs.matchType == GuiState.EnumGuiStateMatchType.EQUAL && f != rcvNum) {
                        continue;
                    }
                    return gs;
                } else {
                    if (gs.matchType == GuiState.EnumGuiStateMatchType.NOT_EQUAL && rcvValue.equals(gs.matchValue)) {
                        continue;
                    }
                    if (gs.matchType == GuiState.EnumGuiStateMatchType.EQUAL && !rcvValue.equals(gs.matchValue)) {
                        continue;
                    }
                    // Checked after the two string tests, so ARRAY_INDEX and every other match
                    // type are skipped whenever a text value is given.
                    if (gs.matchType != GuiState.EnumGuiStateMatchType.NOT_EQUAL && gs.matchType != GuiState.EnumGuiStateMatchType.EQUAL) {
                        continue;
                    }
                    return gs;
                }
        }
        return null;
    }

    /**
     * Gives the first state of the given type. A missing type is logged as an error and gives
     * null, which callers treat as having no such state.
     */
    public GuiState getGuiStateForStateType(final GuiState.EnumGuiStateType stateType) {
        for (GuiState gs : this.stateList) {
            if (gs.stateType == stateType) {
                return gs;
            }
        }
        Debugger.scope("GuiElement", "ERROR state [" + stateType.toString() + "] not found for element id [" + id + "]");
        return null;
    }

    /**
     * Same first-match search by match type, but with no log when nothing is found.
     */
    public GuiState getGuiStateForMatchType(final GuiState.EnumGuiStateMatchType matchType) {
        for (GuiState gs : this.stateList) {
            if (gs.matchType == matchType) {
                return gs;
            }
        }
        return null;
    }

    /**
     * Formats only when the state exists. Pointer handlers use the returned state to run its
     * actions next and skip them on null.
     */
    public GuiState doFormattingForGuiStateType(final GuiState.EnumGuiStateType stateType) {
        GuiState gs = getGuiStateForStateType(stateType);
        if (gs == null) {
            return null;
        }
        doFormattingForGuiState(gs);
        return gs;
    }

    /**
     * Pushes the state's formatting and its blink duration and interval to the view.
     */
    public void doFormattingForGuiState(@NonNull final GuiState guiState) {
        Debugger.scope("formatting", ""+this + " do formatting for " + guiState + ", "+ guiBaseView);
        if(guiBaseView!=null) {
            guiBaseView.doFormattingForGuiState(guiState);
            guiBaseView.setBlinking(guiState.blinkDuration, guiState.blinkInterval);
        } else {
            // applied once the view has been created in drawView()
            pendingGuiState = guiState;
        }
    }

    /**
     * Updates the displayed value, and does nothing until the view exists. Views for HeatScene,
     * Weather, Webpage, WeekTimer and Camera refresh themselves; every other type is driven by
     * matchId, either served locally or sent as a controller command.
     */
    @Override
    public void sendRefresh() {
        if(guiBaseView == null)
            return;
        if (this.elementType == EnumGuiElementType.HeatScene || this.elementType == EnumGuiElementType.Weather || this.elementType == EnumGuiElementType.Webpage || this.elementType == EnumGuiElementType.WeekTimer || this.elementType == EnumGuiElementType.Camera) {
            guiBaseView.updateGuiControl();
        } else {
            if(Utils.StringNotNullOrEmpty(matchId)) {

                if (matchId.equals("url")) {
                    // Falls back to the element's own text when the handler has no text for this
                    // url.
                    String urlText = UrlMatchIdHandler.getInstance().getStringForUrl(this.url);
                    if (urlText == null)
                        urlText = this.text;
                    guiBaseView.setText(urlText);
                    return;
                } else if (matchId.equals("curuser")) {
                    guiBaseView.setText(Global.getUser().name);
                    return;
                } else if (matchId.equals("curtime")) {
                    // seconds since 1980-01-01 in local time
                    long secondsSince = (System.currentTimeMillis() + Global.getUtcOffset())/1000 - Global.TEN_YEARS_SECONDS;
                    if (guiBaseView != null) {
                        // The state returned for a null value and 0 supplies the text format. That
                        // is the first DEFAULT, ARRAY_INDEX, EQUAL "0" or NOT_EQUAL non-zero
                        // state; without one, nothing is shown.
                        GuiState state = getGuiStateWithMatch(null, 0);
                        if (state != null)
                            guiBaseView.setTextString("" + secondsSince, state.textInformation.textFormat);
                    }

                    return;
                } else if (matchId.startsWith("setting:")){
                    if(guiBaseView instanceof GuiSliderView){
                        // A slider takes the setting as a float; a setting string that is not a
                        // number makes parseFloat throw NumberFormatException here.
                        float value = Float.parseFloat(root.getGuiActivity().getSystemSetting(matchId.substring("setting:".length())));
                        ((GuiSliderView) guiBaseView).setValue(value);
                    } else {
                        // Other views get the setting as a seven-field command array built here
                        // and passed through processTCPcommand, so the element's usual reply
                        // handling displays it.
                        String[] cmd = new String[]{"RSN",matchId,"tts",Integer.toString(TYPE_MEMORY),"1","0",root.getGuiActivity().getSystemSetting(matchId.substring("setting:".length()))};
                        processTCPcommand(cmd);
                        Debugger.e("setting", this + " doesn't know how to read setting " + matchId);
                    }
                    return;
                } else {


                    // An ARRAY_INDEX state with a value means the element shows one field of the
                    // object's value array, so the whole object is requested with d_obj; otherwise
                    // a status request is sent.
                    GuiState gsFiltered = getGuiStateForMatchType(GuiState.EnumGuiStateMatchType.ARRAY_INDEX);
                    ControllerCommand command;
                    if (gsFiltered != null && gsFiltered.matchValue != null && gsFiltered.matchType == GuiState.EnumGuiStateMatchType.ARRAY_INDEX)
                        command = new ControllerCommand("d_obj",matchId);
                    else
                        command = new ControllerCommand("status",matchId);
                    this.sendCommand(command);
               }
            }
        }
        // An element whose visibility depends on a control value re-reads that control's current
        // value on each refresh, so it also picks up a value that was set before it was drawn.
        if(this.showMatchProperty == GuiState.EnumGuiStateMatchProperty.CONTROL){
            GuiBase controlElement = root.findGuiBaseWithId(controlId);
            if(controlElement instanceof GuiElement)
                controlValueChanged(((GuiElement) controlElement).getControlValue());
        }
    }

    public void elementWasPressed() {
        Debugger.scope("pointer", ""+this + " was pressed");
        // Pressed formatting and actions run together; nothing runs when the element has no
        // Pressed state.
        GuiState gs = doFormattingForGuiStateType(GuiState.EnumGuiStateType.Pressed);
        if (gs != null) {
            doActionsForState(gs);
        }
    }

    public void elementPressingWasCanceled() {
        Debugger.scope("pointer", ""+this + " press was canceled");
        // Returns to the Release look without running release actions, then refreshes so the
        // display matches the current value again.
        doFormattingForGuiStateType(GuiState.EnumGuiStateType.Release);
        sendRefresh();

    }

    public void elementWasReleased(boolean doActions) {
        String states = "", actions = "";
        // The state and action summary is built only when the pointer scope is enabled, so the
        // string building is skipped otherwise.
        if(Debugger.scopeEnabled("pointer")) {
            for (GuiState gs : stateList) {
                states += gs.stateType + ", ";
                for (GuiAction ga : gs.actionList)
                    actions += ga.actionCommand + ", ";
            }
            Debugger.scope("pointer", "" + this + " was released - States:[" + states + "] Actions:[" + actions + "] GuiCommand:[" + this.guiCommand.toString() + "] value:[" + this.guiCommandValue + "]");
        }
        // With doActions false only the log above runs. Otherwise the Release state is formatted,
        // and Weather elements without one fall back to their default match.
        if(doActions) {
            GuiState gs = doFormattingForGuiStateType(GuiState.EnumGuiStateType.Release);
            if (gs == null && this.elementType == EnumGuiElementType.Weather) {
                gs = getGuiStateWithMatch(null, 0);
            }
            if (gs != null) {
                // Forwarding needs both a guiCommand and a controlId: the command goes first to
                // any auth handler registered for that id, then to the control element's view.
                if (this.guiCommand != EnumGuiCommand.None && this.controlId != null) {
                    if (root.authHandlers != null) {
                        AuthHandler ah = root.authHandlers.getHandlerForControlId(this.controlId);
                        if (ah != null) {
                            ah.doGuiCommand(guiCommand, guiCommandValue);
                        }
                    }
                    GuiBase cntrlElm = root.findGuiBaseWithId(this.controlId);
                    if (cntrlElm instanceof GuiElement) {
                        if (cntrlElm.guiBaseView != null)
                            cntrlElm.guiBaseView.doGuiCommand(this.guiCommand, this.guiCommandValue);
                        else
                            Debugger.scope("GuiElement", "Requested control element [" + this.controlId + "] is not yet initialized");
                    } else {
                        Debugger.scope("GuiElement", "Element for controlId [" + this.controlId + "] was not found");
                    }
                }
                // Release actions run after the command is forwarded.
                doActionsForState(gs);
            }
            // processTCPcommand sets guiStateStep when a Step state matched a reply; its actions
            // run on each release, even when there is no Release state.
            if (this.guiStateStep != null) {
                doActionsForState(this.guiStateStep);
            }
        }
    }

    public boolean hasHoldActions(){
        GuiState gs = getGuiStateForStateType(GuiState.EnumGuiStateType.Hold);
        // True only when a Hold state has at least one action; a missing Hold state also writes an
        // error log through getGuiStateForStateType.
        return (gs != null) && (gs.actionList != null) && (gs.actionList.size() > 0);
    }

    public void elementWasHeld() {
        Debugger.scope("pointer", "" + this + " was held");
        // Hold formatting and actions go through runOnUiThread, so a call from another thread
        // returns before they run.
        root.getGuiActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GuiState gsHold = doFormattingForGuiStateType(GuiState.EnumGuiStateType.Hold);
                if (gsHold != null) {
                    doActionsForState(gsHold);
                }
            }
        });
    }

    @Override
    public GuiAction getKeyUpAction(int keyNum) {
        // This element's own action for keyNum wins, and the parent's lookup is used only when
        // there is none; the down and held lookups below do the same.
        GuiAction action = super.getKeyUpAction(keyNum);
        if (this.parent != null && action == null)
            action = this.parent.getKeyUpAction(keyNum);
        return action;
    }

    @Override
    public GuiAction getKeyDownAction(int keyNum) {
        GuiAction action = super.getKeyDownAction(keyNum);
        if (this.parent != null && action == null)
            action = this.parent.getKeyDownAction(keyNum);
        return action;
    }

    @Override
    public GuiAction getKeyHeldAction(int keyNum) {
        GuiAction action = super.getKeyHeldAction(keyNum);
        if (this.parent != null && action == null)
            action = this.parent.getKeyHeldAction(keyNum);
        return action;
    }

    public void doActionsForState(final GuiState gs) {
        // Actions run in list order; a null list runs nothing.
        if (gs.actionList == null)
            return;
        for (GuiAction ga : gs.actionList) {
            doAction(ga);
        }
    }


    @Override
    public void processGuiCommand(final String ctrlId, EnumGuiCommand command, double cValue, String cText) {
        // Reacts only when ctrlId equals this controlId, ignoring case, and command equals this
        // guiCommand; a null controlId never matches. The base handler still runs afterwards for
        // every command.
        if (ctrlId.equalsIgnoreCase(this.controlId) && this.guiCommand == command) {
            // A toggle button picks the Selected or Release look from guiCommandValue. It is
            // compared as text when cText is given, and as a number otherwise; with no
            // guiCommandValue, cValue > 0 selects.
            if (this.elementType == EnumGuiElementType.Button && this.elementStyle == EnumGuiElementStyle.toggle) {
                Debugger.scope("cmd", "Id=" + this.id + " ControlId=" + ctrlId + " GuiCmd=" + command + " Val=" + cValue + " GuiText=" + cText + " Text=" + this.text);
                if (this.guiCommandValue != null && cText != null) {
                    if (cText.equalsIgnoreCase(this.guiCommandValue)) {
                        doFormattingForGuiStateType(GuiState.EnumGuiStateType.Selected);
                    } else {
                        doFormattingForGuiStateType(GuiState.EnumGuiStateType.Release);
                    }
                } else if (this.guiCommandValue != null) {
                    boolean isSelected = false;
                    try {
                        // Both sides are cut to int before comparing, and a comma decimal is
                        // accepted: "2,7" becomes 2.7, then 2, so cValue 2.9 selects. An
                        // unparsable value is logged and shows as released.
                        int selectVal = (int)cValue;
                        int stateVal = (int)Double.parseDouble(this.guiCommandValue.replace(",", "."));
                        isSelected = stateVal == selectVal;
                    } catch (Exception e) {
                        Debugger.e(e, "GuiElement.processGuiCommand - ERROR parsing value [" + this.guiCommandValue + "] to double");
                    }
                    if (isSelected) {
                        doFormattingForGuiStateType(GuiState.EnumGuiStateType.Selected);
                    } else {
                        doFormattingForGuiStateType(GuiState.EnumGuiStateType.Release);
                    }
                } else {
                    if (cValue > 0) {
                        doFormattingForGuiStateType(GuiState.EnumGuiStateType.Selected);
                    } else {
                        doFormattingForGuiStateType(GuiState.EnumGuiStateType.Release);
                    }
                }
            }
            // Text elements show cText, or go back to their own text when the command carries
            // none.
            if (this.elementType == EnumGuiElementType.Text || this.elementType == EnumGuiElementType.HtmlText) {
                if(this.guiBaseView != null) {
                    if (cText != null) {
                        guiBaseView.setText(cText);
                    } else {
                        guiBaseView.setText(this.text);
                    }
                }
            }
        }
        super.processGuiCommand(ctrlId, command, cValue, cText);
    }

    @Override
    public void processTCPcommand(final String[] cmd) {
        // The base class sees every command first, including the ones this element ignores below.
        super.processTCPcommand(cmd);
        if(guiBaseView == null || cmd == null)
            return;
        // A reply is handled only when it reaches the state field and its match id equals this
        // matchId, ignoring case; a null matchId matches nothing.
        if(cmd.length <= CMD_STATE)
            return;
        if(!cmd[CMD_MATCHID].equalsIgnoreCase(this.matchId))
            return;
        int cmdType = Integer.parseInt(cmd[CMD_TYPE]);
        GuiState gsFiltered = null;

        // States are filtered only for toggle Buttons and Text or HtmlText elements that receive a
        // value field. Panel, page and group states are left to notifyNavigation. The last
        // matching state wins and a warning is logged when several match; each non-matching state
        // is set inactive.
        if(cmd.length > CMD_VALUE && ((this.elementType == EnumGuiElementType.Button && this.elementStyle == EnumGuiElementStyle.toggle) || this.elementType == EnumGuiElementType.Text || this.elementType == EnumGuiElementType.HtmlText)) {
            for (GuiState gs : this.stateList) {
                if(gs.matchProperty != GuiState.EnumGuiStateMatchProperty.PANEL && gs.matchProperty!= GuiState.EnumGuiStateMatchProperty.PAGE && gs.matchProperty!= GuiState.EnumGuiStateMatchProperty.GROUP) {
                    if (gs.isMatch(cmd)) {
                        if (gsFiltered != null)
                            Debugger.scope("GuiElement", "Warning, multiple states for element " + this.id + " match " + Utils.arrayToString(cmd));
                        gsFiltered = gs;
                    } else {
                        gs.setInactive();
                    }
                }
            }
        }
        // Non-toggle Buttons never get a filtered state, so they either show a memory value with
        // their text as format or fall back to the Release look.
        if(this.elementType == EnumGuiElementType.Button) {
            if(gsFiltered != null){
                doFormattingForGuiState(gsFiltered);
                if(!TextUtils.isEmpty(gsFiltered.textInformation.textFormat)) {
                    guiBaseView.setTextString(cmd[CMD_VALUE], gsFiltered.textInformation.textFormat);
                }
                if(gsFiltered.stateType == GuiState.EnumGuiStateType.Step){
                    this.guiStateStep = gsFiltered;
                }
            }
            else if(this.elementStyle == EnumGuiElementStyle.toggle){
                // A toggle with no matching state shows as released.
                doFormattingForGuiStateType(GuiState.EnumGuiStateType.Release);
            } else if(cmdType == TYPE_MEMORY && cmd.length > CMD_VALUE){
                guiBaseView.setTextString(cmd[CMD_VALUE], text);
            } else {
                doFormattingForGuiStateType(GuiState.EnumGuiStateType.Release);
            }
        } else if((this.elementType == EnumGuiElementType.Text || this.elementType == EnumGuiElementType.HtmlText)) { //gsFiltered might be null for text
            Debugger.scope("cmd","Text element, cmd=" + Utils.arrayToString(cmd));
            String msg = null;
            // Text and memory-string replies may be split over several fields; the value field is
            // followed by each field from index 7 on, one space apart. For example, value "Hello"
            // with "world" at index 7 gives "Hello world".
            if( (cmdType == TYPE_TEXT || cmdType == TYPE_MEMORYSTRING) && cmd.length > CMD_VALUE){
                msg = cmd[CMD_VALUE];
                for(int i=7; i<cmd.length; i++) msg += " " +  cmd[i];
            }
            if(gsFiltered != null) {
                // updateGuiState applies the state's formatting before the text below is chosen.
                guiBaseView.updateGuiState(gsFiltered); //set formatting

                // For ARRAY_INDEX states, matchValue selects what to show. RSN memory replies are
                // shown only when their state field equals matchValue, and thermostat index 3 is
                // computed. Otherwise matchValue counts fields after the value field, so "2" shows
                // cmd[CMD_VALUE + 2] when it exists.
                if(gsFiltered.matchType == GuiState.EnumGuiStateMatchType.ARRAY_INDEX){
                    if(cmd[CMD_CATEGORY].equals("RSN") && cmdType == TYPE_MEMORY) {
                        if(cmd[CMD_STATE].equalsIgnoreCase(gsFiltered.matchValue))
                            guiBaseView.setTextString(cmd[CMD_VALUE], gsFiltered.textInformation.textFormat);
                    } else if(cmdType == TYPE_THERMOSTAT && gsFiltered.matchValue.equals("3")) { //special case for thermotats, this is using ARRAY_INDEX in match type
                        if(CMD_VALUE+2 < cmd.length) {
                            try {
                                // Shows the value field plus the field two after it: "21.5" and
                                // "-1.0" show 20.5. Unparsable numbers or a short array are
                                // logged, and the text is left unchanged.
                                float targetValue = Float.parseFloat(cmd[CMD_VALUE]);
                                float offset = Float.parseFloat(cmd[CMD_VALUE + 2]);
                                guiBaseView.setTextString("" + (targetValue + offset),gsFiltered.textInformation.textFormat);

                            } catch (NumberFormatException nfe) {
                                Debugger.e(nfe, "Set thermostat index 3, unable to parse wanted value or offset: " + cmd[CMD_VALUE] + "/" + cmd[CMD_VALUE+2]);
                            }
                        } else {
                            Debugger.e("cmd","Thermostat value array has wrong length " + (cmd.length-CMD_VALUE)+ ", expected 3");
                        }
                    } else {
                        int indexInt = Integer.parseInt(gsFiltered.matchValue);
                        if((indexInt + CMD_VALUE) < cmd.length)
                            guiBaseView.setTextString(cmd[indexInt+CMD_VALUE], gsFiltered.textInformation.textFormat);
                        else
                            Debugger.e("cmd","Couldn't parse command, expected value array with length >" + indexInt);
                    }
                } else if(gsFiltered.matchProperty == GuiState.EnumGuiStateMatchProperty.ENABLE){
                    // ENABLE and STATE states show those fields instead of the value.
                    guiBaseView.setTextString(cmd[CMD_ENABLE], gsFiltered.textInformation.textFormat);
                } else if(gsFiltered.matchProperty == GuiState.EnumGuiStateMatchProperty.STATE){
                    guiBaseView.setTextString(cmd[CMD_STATE], gsFiltered.textInformation.textFormat);
                } else if(msg != null) { //use cmdMsgStatus
                    guiBaseView.setTextString(msg, gsFiltered.textInformation.textFormat);
                } else {
                    // Without a message, timer replies show their time field and others their
                    // value field; a reply with neither clears the text.
                    if(cmdType == TYPE_TIMER && cmd.length > CMD_TIME) {
                        guiBaseView.setTextString(cmd[CMD_TIME], gsFiltered.textInformation.textFormat);
                    } else if (cmd.length > CMD_VALUE) {
                        guiBaseView.setTextString(cmd[CMD_VALUE], gsFiltered.textInformation.textFormat);
                    } else {
                        guiBaseView.setTextString("", gsFiltered.textInformation.textFormat);
                    }
                }
            } else {
                // With no matching state, the text is shown without a format, and the joined
                // message is still preferred.
                if(msg != null) {
                    guiBaseView.setTextString(msg, null);
                } else if (cmd.length > CMD_VALUE) {
                    guiBaseView.setTextString(cmd[CMD_VALUE],null);
                } else {
                    guiBaseView.setTextString("",null);
                }
            }
        }
        else if(this.elementType == EnumGuiElementType.Gauge){
            ((Gauge) guiBaseView).processCmd(cmd);
        } else if(this.elementType == EnumGuiElementType.Slider){
            ((GuiSliderView) guiBaseView).processCmd(cmd);
        }else if(this.elementType == EnumGuiElementType.HeatScene) {
            ((GuiHeatSceneView)guiBaseView).processCmd(cmd);
        } else if(this.elementType == EnumGuiElementType.WeekTimer) {
            GuiWeekTimerView weekTimer = ((GuiWeekTimerView)guiBaseView);
            // Week timers accept only timer-type replies; other types are logged and ignored.
            if(cmdType == TYPE_TIMER){
                weekTimer.processCmd(cmd);
            } else {
                Debugger.e("cmd","WeekTimer " + matchId + " doesn't know how to handle commands with object type " + cmdType);
            }
        } else if(this.elementType == EnumGuiElementType.Timer){
            ((GuiDateTimeView)guiBaseView).processCmd(cmd);
        }
    }

    /**
     * Applies the state that matches a navigation event and sets every other state inactive. A
     * matching Release, Pressed or Hold state gets formatting only, and its actions are left to
     * the pointer handlers; any other matching state also runs its actions.
     */
    public void notifyNavigation(final GuiState.EnumGuiStateMatchProperty matchProp, final GuiState.EnumGuiStateMatchType matchType, final String matchValue){
        for (GuiState gs : this.stateList) {
            if (gs.matchProperty == matchProp && gs.matchType == matchType && gs.matchValue.equals(matchValue)) {
                Debugger.scope("nav","Element " + matchValue + " react to navigation " + matchProp + " "+ gs.matchType + " " + matchValue);
                doFormattingForGuiState(gs);
                if(gs.stateType != GuiState.EnumGuiStateType.Release && gs.stateType != GuiState.EnumGuiStateType.Pressed && gs.stateType != GuiState.EnumGuiStateType.Hold ) {
                    doActionsForState(gs);
                }
            } else {
                gs.setInactive();
            }
        }
    }

    @Override
    public void controlValueChanged(String value){
        // With EQUAL the element is shown only when value equals showMatchValue, and with
        // NOT_EQUAL only when it differs; nothing changes while the parent is hidden. Example:
        // EQUAL, showMatchValue "2", element shown, value "3" hides it and redraws.
        boolean isEqual = false, doUpdate = false;
        if(this.showMatchProperty == GuiState.EnumGuiStateMatchProperty.CONTROL) { //recursive visibility if change state
            isEqual = (value != null) && value.equals(showMatchValue);
            if (this.showMatchType == GuiState.EnumGuiStateMatchType.EQUAL) {
                if (this.isElementShown != isEqual && parent.isElementShown) {
                    setRecursiveVisibility(isEqual, true);
                    doUpdate = true;
                }
            } else if (this.showMatchType == GuiState.EnumGuiStateMatchType.NOT_EQUAL) {
                if(this.isElementShown == isEqual && parent.isElementShown) {
                    setRecursiveVisibility(!isEqual, true); //hide if equal
                    doUpdate = true;
                }
            }
            if(doUpdate){
                // drawView hides the view, or creates and shows it and then refreshes.
                this.drawView();
            }
        }
        // Each CONTROL state is applied, in list order, when it is DEFAULT or when its EQUAL or
        // NOT_EQUAL test holds against value; the others are set inactive. Release, Pressed and
        // Hold states get formatting but no actions here.
        for (GuiState gs : this.stateList) {
            if(gs.matchProperty == GuiState.EnumGuiStateMatchProperty.CONTROL) {
                isEqual = (value != null) && value.equals(gs.matchValue);
                if(gs.matchType == GuiState.EnumGuiStateMatchType.DEFAULT || (isEqual && gs.matchType == GuiState.EnumGuiStateMatchType.EQUAL) || (!isEqual && gs.matchType == GuiState.EnumGuiStateMatchType.NOT_EQUAL) ) {
                    if(gs.stateType != GuiState.EnumGuiStateType.Release && gs.stateType != GuiState.EnumGuiStateType.Pressed && gs.stateType != GuiState.EnumGuiStateType.Hold) {
                        doActionsForState(gs);
                    }
                    doFormattingForGuiState(gs);
                    // The value itself is shown through the state's text format; a null value
                    // leaves the text unchanged.
                    if(this.guiBaseView != null && value != null){
                        guiBaseView.setTextString(value, gs.textInformation.textFormat);
                    }
                } else {
                    gs.setInactive();
                }
            }
        }
    }

    public void addControlValueChangeListener(GuiBase listener){
        // Each listener is kept once, compared with equals; setControlValue calls them all on the
        // UI thread.
        if(!this.controlListeners.contains(listener))
            this.controlListeners.add(listener);
    }
    public void setControlValue(final String value){
        if(this.elementType == EnumGuiElementType.Alarm){
            // value must not be null. Exactly one of "on", "partial", "off" gets 1; "partial"
            // sends arm 0, partArm 1, disarm 0, and any other value sends all three as 0.
            // They re-format the toggle buttons' views, so they run on the UI thread.
            root.guiActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    root.processGuiCommand(id, EnumGuiCommand.alarmArm, value.equals("on") ? 1 : 0, null);
                    root.processGuiCommand(id, EnumGuiCommand.alarmPartArm, value.equals("partial") ? 1 : 0, null);
                    root.processGuiCommand(id, EnumGuiCommand.alarmDisarm, value.equals("off") ? 1 : 0, null);
                }
            });
        }
        // Stored first: runOnUiThread runs at once when already on the UI thread, and the
        // listeners' refresh reads getControlValue().
        controlValue = value;
        // Listeners get the value captured by this call, not whatever controlValue holds when the
        // runnable runs.
        root.guiActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(GuiBase listener : controlListeners){
                    listener.controlValueChanged(value);
                }
            }
        });
    }
    public String getControlValue() {
        // Null until setControlValue is first called.
        return controlValue;
    }

    @Override
    public void drawView() {
        // A hidden element only hides an existing view. A shown element creates its view once by
        // type, applies any state that arrived before the view existed, attaches to the parent and
        // shows the view; the base drawView runs in both cases.
        if (!isElementShown) {
            if (guiBaseView == null)
                return;
            guiBaseView.hideView();
        } else {

            if(guiBaseView == null) {
                Debugger.scope("draw", "Type [" + this.elementType + "] [" + text + "] x[" + x + "] y[" + y + "] w[" + w + "] h[" + h + "] Rw[" + ratioW + "] Rh[" + ratioH + "] scFlag[" + scaleFlag + "] scFact[" + scaleFactor + "] ");
                switch (this.elementType) {
                    case Button:
                        guiBaseView = new Button(this);
                        break;
                    case Text:
                    case HtmlText:
                    case Line:
                    case Image:
                        guiBaseView = new GuiBaseView(this);
                        break;
                    case Timer:
                        guiBaseView = new GuiDateTimeView(this);
                        break;
                    case Gauge:
                        guiBaseView = new Gauge(this);
                        break;
                    case HeatScene:
                        guiBaseView = new GuiHeatSceneView(this);
                        break;
                    case Weather:
                        guiBaseView = new GuiWeatherView(this);
                        break;
                    case Webpage:
                        guiBaseView = new GuiWebView(this);
                        break;
                    case Camera:
                        guiBaseView = new CameraView(this);
                        break;
                    case WeekTimer:
                        guiBaseView = new GuiWeekTimerView(this);
                        break;
                    case Slider:
                        guiBaseView = new GuiSliderView(this);
                        break;
                    // Alarm elements get no view; they act through the commands setControlValue
                    // sends.
                    case Alarm:
                        break;
                    default:
                        Debugger.e("gui", "No matching GuiBaseView for " + this.elementType);
                }
                // For Alarm or an unmatched type the view is still null, so this call stores the
                // state as pending again, and the next line clears it.
                if(pendingGuiState != null){
                    doFormattingForGuiState(pendingGuiState);
                    pendingGuiState = null;
                }
                Debugger.scope("draw", "Add " + this + " to " + parent);
                parent.addViewFromChild(this);
            }
            if (guiBaseView != null)
                guiBaseView.showView();
        }
        super.drawView();
        // A refresh follows only while shown, and it returns at once when no view was created.
        if(isElementShown)
            sendRefresh();
    }

    @Override
    public void freeResources() {
        // Free audio
        for(GuiState gs : this.stateList){
            // Stops every sound action in every state, looping or not, before the base class frees
            // the rest.
            for(GuiAction ga : gs.actionList){
                if(ga.actionCommand == GuiAction.EnumGuiActionCommand.PlaySoundLoop || ga.actionCommand == GuiAction.EnumGuiActionCommand.PlaySound)
                    ga.stopPlaying();
            }
        }

        super.freeResources();
    }

    public void sendCommand(final ControllerCommand ctrlCommand) {
        Debugger.scope("command", "sendCommand() - command: " + ctrlCommand.toString());
        // Object ids that start with setting: do not go through ComService. The first value, cast
        // to String, is written to the local system setting with the prefix removed, and
        // sendRefresh then reads it back through its setting branch; every other command goes to
        // ComService.
        if (ctrlCommand.getObjectId().startsWith("setting:")) {
            root.getGuiActivity().updateSystemSetting(ctrlCommand.getObjectId().substring("setting:".length()), (String)ctrlCommand.getValues()[0]);
            sendRefresh();
        } else {
            ComService.getInstance().sendCommand(ctrlCommand);
        }
    }
}
