/*
 * Builds one node of a GUI tree from an XML layout and provides the behaviour shared by every
 * node. The constructor links the node to its parent and root and then calls the subclass's
 * parseSelf, which is expected to use parseCommonAttributes to read attributes and turn design
 * coordinates into pixels relative to the parent's already computed size and ratios. A parent must
 * therefore be parsed before its children. Tree-wide work such as refresh, drawing, visibility,
 * image download lists, handler creation and freeing recurses down childElementList. doAction
 * turns GuiAction commands into navigation, controller commands or intents, and processTCPcommand
 * shows or hides a node from fields of an incoming command.
 */
package no.torsadex.gui;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.activities.FullScreenWebActivity;
import no.torsadex.com.ControllerCommand;
import no.torsadex.download.DownloadOrder;
import no.torsadex.download.FileDownloadOrder;
import no.torsadex.download.ImageDownloadOrder;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.gui.drawing.GuiSliderView;
import no.torsadex.handlers.AuthenticatorCollection;
import no.torsadex.handlers.WeatherHandler;
import no.torsadex.services.ComService;
import no.torsadex.smartly.R;
import no.torsadex.widget.DialogBoxFactory;
import no.torsadex.widget.PinDialog;

import org.xmlpull.v1.XmlPullParser;

/**
 * Subclasses supply parseSelf and override the recursive hooks (drawView, processGuiCommand,
 * sendRefresh and others); the base versions mostly forward to the children.
 */
public abstract class GuiBase {

    protected static final String TAG = "gui";
    /**
     * Log tag used by the static image helpers, which have no instance to take TAG from.
     */
    private static final String DEFAULT_TAG = "default";
    /**
     * Raw text of the "type" attribute, resolved into elementType after all attributes are read;
     * it keeps the raw text even when resolution fails.
     */
    protected String elementTypeString;

    /**
     * Tells which point of the element the layout x/y describe; parseCommonAttributes moves the
     * left/top back by the full or half width/height to match.
     */
    public enum EnumGuiReferencePosition {
        TopLeft, TopRight, Top, Center, BottomRight, BottomLeft, Bottom, Left, Right
    }

    /**
     * Resolved from the type attribute by exact, case-sensitive name; an unknown name logs and
     * leaves None.
     */
    public enum EnumGuiElementType {
        None,
        Button, Text, Slider, HeatScene, WeekTimer, Timer, Camera, Webpage, Indicator, Line, Image,
        Graph, Weather, Alarm, Authenticator, TextInput, Gauge, PhotoAlbum, HtmlText, Door,
        DIALOG, POPUP
    }

    /**
     * toString of these constants is passed to root.navigateToPage as a special page name.
     */
    public enum EnumGuiNavigationConstants {
        SystemPage, PreviousPage
    }

    public static final int TYPE_SWITCH = 2;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_PICTURE = 3;
    public static final int TYPE_TIMER = 4;
    public static final int TYPE_THERMOSTAT = 7;
    public static final int TYPE_MEMORY = 23;
    public static final int TYPE_MEMORYSTRING = 31;
    /**
     * Indexes into a split incoming command; processTCPcommand reads CMD_MATCHID and CMD_VALUE, so
     * a usable command needs at least seven fields.
     */
    public static final int CMD_CATEGORY = 0;
    public static final int CMD_MATCHID = 1;
    public static final int CMD_NAME = 2;
    public static final int CMD_TYPE = 3;
    public static final int CMD_ENABLE = 4;
    public static final int CMD_STATE = 5;
    public static final int CMD_VALUE = 6;
    public static final int CMD_TIME = 8;
    /**
     * Tri-state for isVisibleSetInXML: unset means the layout had no visible attribute.
     */
    public static final int VISIBILITY_UNSET = -1;
    public static final int VISIBILITY_HIDDEN = 0;
    /**
     * Bit flags OR-ed together in scaleFlag, e.g. 0x05 locks both left and right so the element
     * stretches with its parent's width.
     */
    public static final int SCALE_NONE = 0x00;
    public static final int SCALE_LOCK_LEFT = 0x01;
    public static final int SCALE_LOCK_TOP = 0x02;
    public static final int SCALE_LOCK_RIGHT = 0x04;
    public static final int SCALE_LOCK_BOTTOM = 0x08;
    public static final int SCALE_DYNAMIC_WIDTH = 0x10;
    public static final int SCALE_DYNAMIC_HEIGHT = 0x20;
    public static final int SCALE_KEEP_CONSTRAINT = 0x40;
    public static final int VISIBILITY_VISIBLE = 1;
    public float wNoDpi;                                            // Width without DPI scaling applies
    public float hNoDpi;                                            // Height without DPI scaling applies
    public float xNoDpi;                                            // Left position without DPI scaling applies
    public float yNoDpi;                                            // Top position without DPI scaling applies
    /**
     * Lets setRecursiveVisibility keep the layout's explicit visibility when visibility is only
     * inherited from an ancestor.
     */
    public int isVisibleSetInXML = VISIBILITY_UNSET;
    public float ratioW;                                            // Width ratio between parent current and original layout size
    public float ratioH;                                            // height ratio between parent current and original layout size
    /**
     * Limited to (0, 1] by parseCommonAttributes and inherited from the parent; it damps only
     * upscaling, e.g. scale 2 with factor 0.5 becomes 1 + 1 * 0.5 = 1.5.
     */
    public float scaleFactor = 1.0f;                                // scale down factor for scaling
    protected int scaleFlag;                                                // When layout screen scaling is enabled then these flags determines how this element should behave
    /**
     * Stays null unless the showMatchType attribute parses; processTCPcommand acts only for EQUAL
     * and NOT_EQUAL.
     */
    public GuiState.EnumGuiStateMatchType showMatchType;
    public GuiState.EnumGuiStateMatchProperty showMatchProperty = GuiState.EnumGuiStateMatchProperty.VALUE;
    public String iconName;
    public String iconFullFileName;
    public String lineColors;
    public EnumGuiReferencePosition referencePosition = EnumGuiReferencePosition.TopLeft;
    /**
     * Parsed as a decimal long and cast to int so unsigned ARGB values fit, e.g. 4294901760
     * becomes -65536.
     */
    public int backgroundColor;
    public String backgroundImageName;
    public String backgroundImageFullFileName;
    /**
     * Set by setRecursiveVisibility, showParentHideSiblings and processTCPcommand; sendRefresh and
     * freeUnusedImages read it.
     */
    public boolean isElementShown;
    /**
     * Registered in root.guiBasePerId as soon as the id attribute is read.
     */
    public String id;
    public String controlId;                                        // Optional id for related element
    public String text;                                                // String containing text (text objects)
    public String style;                                            // String with name of style
    public int w, h;                                                // Width/Height on screen in pixels, scaled with dpiFactor
    public int x, y;                                                // Left/Top on screen, scaled with dpiFactor
    public int xOrg, yOrg, wOrg, hOrg;                              // Left/Top/Width/Height from the xml layout
    public String textFontName;                                    // String with name of font
    /**
     * After parseCommonAttributes these hold pixels, not percent.
     */
    public int imgX, imgY, imgW, imgH;                              // Image position and dimension, given in percent of the element size
    // Layout
    public GuiRoot root;                                            // Direct reference to root
    public Container parent;                                        // Direct reference to parent Container
    public GuiBaseView guiBaseView;                                // Direct reference to our GuiBaseView, if this GuiElement is visual
    public EnumGuiElementType elementType = EnumGuiElementType.None;
    /**
     * Filled by each child's constructor, so creation order is the order every recursive walk
     * visits children.
     */
    public ArrayList<GuiBase> childElementList;
    public String showMatchValue;                                    // Show item if command value matches this value
    public String showMatchId;                                    // Show item if command id matches this id
    /**
     * The three key maps are created lazily on first add; the getters return null while a map is
     * absent.
     */
    protected HashMap<Integer, GuiAction> keyDownActions;
    protected HashMap<Integer, GuiAction> keyUpActions;
    protected HashMap<Integer, GuiAction> keyHeldActions;
    protected GuiState pendingGuiState;                            // Optional state to be activated (pending)

    /**
     * The node joins the parent's child list before parsing, so it stays there even if parsing
     * throws. parseSelf runs inside this constructor, before any subclass field initializer or
     * constructor body has run.
     */
    public GuiBase(Container parent, XmlPullParser parser) {
        childElementList = new ArrayList<GuiBase>();
        if (parent != null) {
            this.parent = parent;
            this.root = parent.root;
            parent.childElementList.add(this);
        }
        if (parser != null) {
            parseSelf(parser);
        }
    }

    /**
     * Names the set flags in left, right, top, bottom, width, height, constraint order, each
     * followed by a space, e.g. 0x41 gives "LockLeft KeepCons " and 0 gives "".
     */
    public String getScalingFlagText() {
        StringBuilder sb = new StringBuilder("");
        if ((scaleFlag & GuiBase.SCALE_LOCK_LEFT) == GuiBase.SCALE_LOCK_LEFT) {
            sb.append("LockLeft ");
        }
        if ((scaleFlag & GuiBase.SCALE_LOCK_RIGHT) == GuiBase.SCALE_LOCK_RIGHT) {
            sb.append("LockRight ");
        }
        if ((scaleFlag & GuiBase.SCALE_LOCK_TOP) == GuiBase.SCALE_LOCK_TOP) {
            sb.append("LockTop ");
        }
        if ((scaleFlag & GuiBase.SCALE_LOCK_BOTTOM) == GuiBase.SCALE_LOCK_BOTTOM) {
            sb.append("LockBottom ");
        }
        if ((scaleFlag & GuiBase.SCALE_DYNAMIC_WIDTH) == GuiBase.SCALE_DYNAMIC_WIDTH) {
            sb.append("DynWidth ");
        }
        if ((scaleFlag & GuiBase.SCALE_DYNAMIC_HEIGHT) == GuiBase.SCALE_DYNAMIC_HEIGHT) {
            sb.append("DynHeight ");
        }
        if ((scaleFlag & GuiBase.SCALE_KEEP_CONSTRAINT) == GuiBase.SCALE_KEEP_CONSTRAINT) {
            sb.append("KeepCons ");
        }
        return sb.toString();
    }

    /**
     * Invoked from the constructor whenever a parser is given.
     */
    protected abstract void parseSelf(XmlPullParser parser);

    /**
     * Reads the common attributes, then computes the no-DPI geometry and the pixel values. It
     * needs root set whenever an id is present and for the final pixel step, and a parent for any
     * node that is not a root, group or page. Bad integers, refPos names and numbers raise
     * exceptions that escape this method.
     */
    protected void parseCommonAttributes(XmlPullParser parser) {
        int cnt = parser.getAttributeCount();
        // Default when no refPos attribute is present.
        referencePosition = EnumGuiReferencePosition.TopLeft;
        // Inherited values are set before the loop so the element's own attributes can override
        // them.
        if (parent != null) {
            controlId = parent.controlId;                            // Propagate our parent's controlId
            textFontName = parent.textFontName;                        // Propagate our parent's font
            scaleFactor = parent.scaleFactor;
        }

        // Attribute names match case-insensitively; if a name repeats, the later value wins.
        for (int i = 0; i < cnt; i++) {
            final String attrName = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);

            if (attrName.equalsIgnoreCase("id")) {
                this.id = attrValue;
                root.guiBasePerId.put(id, GuiBase.this);
            } else if (attrName.equalsIgnoreCase("text")) {
                text = attrValue;
            } else if (attrName.equalsIgnoreCase("fontName")) {
                textFontName = attrValue;
            } else if (attrName.equalsIgnoreCase("x")) {
                xOrg = Integer.parseInt(attrValue);
            } else if (attrName.equalsIgnoreCase("y")) {
                yOrg = Integer.parseInt(attrValue);
            } else if (attrName.equalsIgnoreCase("w")) {
                wOrg = Integer.parseInt(attrValue);
            } else if (attrName.equalsIgnoreCase("h")) {
                hOrg = Integer.parseInt(attrValue);
            } else if (attrName.equalsIgnoreCase("bckColor")) {
                backgroundColor = (int) Long.parseLong(attrValue);
            } else if (attrName.equalsIgnoreCase("scaleFactor")) {
                scaleFactor = Float.parseFloat(attrValue);
                // Zero, negative or above-one values fall back to 1, which means full upscaling.
                if (scaleFactor <= 0 || scaleFactor > 1) {
                    scaleFactor = 1.0f;
                }
            } else if (attrName.equalsIgnoreCase("scaleFlag")) {
                scaleFlag = Integer.parseInt(attrValue);
            } else if (attrName.equalsIgnoreCase("refPos")) {
                // valueOf is exact and case-sensitive, and an unknown name throws here, unlike the
                // guarded showMatch attributes below.
                referencePosition = EnumGuiReferencePosition.valueOf(attrValue);
            } else if (attrName.equalsIgnoreCase("type")) {
                elementTypeString = attrValue;
            } else if (attrName.equalsIgnoreCase("visible")) {
                // Any value other than "true" (any case) counts as hidden.
                isVisibleSetInXML = Boolean.parseBoolean(attrValue) ? VISIBILITY_VISIBLE : VISIBILITY_HIDDEN;
            } else if (attrName.equalsIgnoreCase("bckImg")) {
                backgroundImageName = attrValue;
            } else if (attrName.equalsIgnoreCase("lineColors")) {
                lineColors = attrValue;
            } else if (attrName.equalsIgnoreCase("img")) {
                iconName = attrValue;
            } else if (attrName.equalsIgnoreCase("imgX")) {
                imgX = Integer.parseInt(attrValue);
            } else if (attrName.equalsIgnoreCase("imgY")) {
                imgY = Integer.parseInt(attrValue);
            } else if (attrName.equalsIgnoreCase("imgW")) {
                imgW = Integer.parseInt(attrValue);
            } else if (attrName.equalsIgnoreCase("imgH")) {
                imgH = Integer.parseInt(attrValue);
            } else if (attrName.equalsIgnoreCase("controlId")) {
                controlId = attrValue;                                // Override inherited controlId
            } else if (attrName.equalsIgnoreCase("style")) {
                style = attrValue;                                      // Save the name of the style
            } else if (attrName.equalsIgnoreCase("showMatchId")) {
                showMatchId = attrValue;                                // Show if incoming id matches
            } else if (attrName.equalsIgnoreCase("showMatchValue")) {
                showMatchValue = attrValue;                             // Show if incoming value matches
            } else if (attrName.equalsIgnoreCase("showMatchType")) {
                try {
                    showMatchType = GuiState.EnumGuiStateMatchType.valueOf(attrValue);
                } catch (IllegalArgumentException e) {
                    Debugger.e(TAG, "Illegal value for showMatchType: " + attrValue);
                }
            } else if (attrName.equalsIgnoreCase("showMatchProperty")) {
                try {
                    showMatchProperty = GuiState.EnumGuiStateMatchProperty.valueOf(attrValue);
                } catch (IllegalArgumentException e) {
                    Debugger.e(TAG, "Illegal value for showMatchProperty: " + attrValue);
                }
            }
        }
        // Starting values in design units; the branches below rescale them to the parent's no-DPI
        // space.
        xNoDpi = xOrg;
        yNoDpi = yOrg;
        wNoDpi = wOrg;
        hNoDpi = hOrg;

        // Resolved after the loop so the position of the type attribute does not matter.
        if (elementTypeString != null) {
            try {
                elementType = EnumGuiElementType.valueOf(elementTypeString);
            } catch (IllegalArgumentException e) {
                Debugger.e(TAG, "DidNOTFind " + getClass().getSimpleName() + " Id=" + id + " ElementType=" + elementTypeString);
            }
        }

        // Root, groups and pages fill the whole gui area
        if (this instanceof GuiRoot || this instanceof GuiGroup || this instanceof GuiPage) {
            // Roots, groups and pages always cover the whole gui area at 0,0. A missing design
            // size falls back to the root's design size, then to the area size.
            xNoDpi = 0;
            yNoDpi = 0;
            wNoDpi = root.guiAreaWidth;
            hNoDpi = root.guiAreaHeight;
            if (wOrg <= 0) {
                if (root.wOrg > 0) {
                    wOrg = root.wOrg;
                } else {
                    wOrg = Math.round(root.guiAreaWidth);
                }
            }
            if (hOrg <= 0) {
                if (root.hOrg > 0) {
                    hOrg = root.hOrg;
                } else {
                    hOrg = Math.round(root.guiAreaHeight);
                }
            }
            // Ratio of real area to design size, e.g. an area of 1200 over wOrg 800 gives 1.5;
            // children read these ratios when they scale.
            this.ratioW = root.guiAreaWidth / (float)wOrg;
            this.ratioH = root.guiAreaHeight / (float)hOrg;
        } else {
            // Calculate new dimensions without DPI scaling
            if (wNoDpi > 0) {
                // With no scaling flags the element keeps its design width.
                float scale = 1;
                // Locking both sides keeps the gaps to the parent's edges fixed, e.g. parent wOrg
                // 800, element 600, parent wNoDpi 1000: gap 200, new width 800, scale 800/600.
                if ((scaleFlag & GuiBase.SCALE_LOCK_LEFT) != 0 && (scaleFlag & GuiBase.SCALE_LOCK_RIGHT) != 0) {
                    // Lock both
                    float distOrg = parent.wOrg - this.wOrg;
                    float distNoDpi = parent.wNoDpi - distOrg;
                    scale = distNoDpi / (float)this.wOrg;
                } else if ((scaleFlag & GuiBase.SCALE_KEEP_CONSTRAINT) != 0 || (scaleFlag & GuiBase.SCALE_DYNAMIC_WIDTH) != 0) {
                    // KEEP_CONSTRAINT takes precedence over DYNAMIC_WIDTH; using the smaller
                    // parent ratio keeps the aspect ratio, e.g. ratios 1.5 and 1.2 give 1.2.
                    if ((scaleFlag & GuiBase.SCALE_KEEP_CONSTRAINT) != 0) {
                        // Keep constraint, determine smallest scale
                        scale = Math.min(parent.ratioW, parent.ratioH);
                    } else {
                        // Scale keeping aspectratio
                        scale = parent.ratioW;
                    }
                    // Only growth is damped; a scale below 1 applies in full.
                    if (scale > 1) {
                        // When scaling should occur, use the setting in scaleFactor
                        scale = 1 + ((scale - 1) * scaleFactor);
                    }
                }
                ratioW = scale;
                // ratioW holds this element's own scale, which its children then use as parent
                // ratio.
                wNoDpi = wNoDpi * ratioW;
            } else {
                // Dimensions were not set for this element, so inherit dimensions from parent
                ratioW = parent.ratioW;
                // A width of zero or less means the element takes the parent's full width and
                // ratio.
                wNoDpi = parent.wNoDpi;
            }
            if (hNoDpi > 0) {
                float scale = 1;
                // Same rules as the width branch, applied to height, top and bottom.
                if ((scaleFlag & GuiBase.SCALE_LOCK_TOP) != 0 && (scaleFlag & GuiBase.SCALE_LOCK_BOTTOM) != 0) {
                    // Lock both
                    int distOrg = parent.hOrg - this.hOrg;
                    float distNoDpi = parent.hNoDpi - distOrg;
                    scale = distNoDpi / (float)this.hOrg;
                } else if ((scaleFlag & GuiBase.SCALE_KEEP_CONSTRAINT) != 0 || (scaleFlag & GuiBase.SCALE_DYNAMIC_HEIGHT) != 0) {
                    if ((scaleFlag & GuiBase.SCALE_KEEP_CONSTRAINT) != 0) {
                        // Keep constraint, determine smallest scale
                        scale = Math.min(parent.ratioW, parent.ratioH);
                    } else {
                        // Scale keeping aspectration
                        scale = parent.ratioH;
                    }
                    if (scale > 1) {
                        // When scaling should occur, use the setting in scaleFactor
                        scale = 1 + ((scale - 1) * scaleFactor);
                    }
                }
                ratioH = scale;
                hNoDpi = hNoDpi * ratioH;
            } else {
                // Dimensions were not set for this element, so inherit dimensions from parent
                ratioH = parent.ratioH;
                hNoDpi = parent.hNoDpi;
            }

            float tempX, tempY;
            // 1. Calculate the new x:y position
            if ((scaleFlag & GuiBase.SCALE_LOCK_LEFT) == GuiBase.SCALE_LOCK_LEFT) {
                // Locked left keeps the design x unchanged.
                tempX = xNoDpi;
            } else if ((scaleFlag & GuiBase.SCALE_LOCK_RIGHT) == GuiBase.SCALE_LOCK_RIGHT) {
                // Locked right keeps the distance to the parent's right edge, e.g. parent wOrg
                // 800, x 700, parent wNoDpi 1000: distance 100, tempX 900.
                float distOrg = parent.wOrg - this.xNoDpi;
                tempX = parent.wNoDpi - distOrg;
            } else {
                // Without locks x moves in proportion, e.g. x 400 with parent 1000/800 gives 500.
                tempX = xNoDpi * (parent.wNoDpi / parent.wOrg);
            }
            if ((scaleFlag & GuiBase.SCALE_LOCK_TOP) == GuiBase.SCALE_LOCK_TOP) {
                tempY = yNoDpi;
            } else if ((scaleFlag & GuiBase.SCALE_LOCK_BOTTOM) == GuiBase.SCALE_LOCK_BOTTOM) {
                float distOrg = parent.hOrg - this.yNoDpi;
                tempY = parent.hNoDpi - distOrg;
            } else {
                tempY = yNoDpi * (parent.hNoDpi / parent.hOrg);
            }

            // 2. Adjust the start x:y according to the reference position
            if (referencePosition == EnumGuiReferencePosition.Left ||
                referencePosition == EnumGuiReferencePosition.TopLeft ||
                referencePosition == EnumGuiReferencePosition.BottomLeft) {
                // Top and Bottom are in neither x group, so like Center they centre horizontally;
                // likewise Left and Right centre vertically.
                xNoDpi = tempX;
            } else if (referencePosition == EnumGuiReferencePosition.Right ||
                referencePosition == EnumGuiReferencePosition.TopRight ||
                referencePosition == EnumGuiReferencePosition.BottomRight) {
                xNoDpi = tempX - wNoDpi;
            } else {
                // Example: tempX 500 with width 200 centres to left 400.
                xNoDpi = tempX - (wNoDpi / 2);
            }

            if (referencePosition == EnumGuiReferencePosition.Top ||
                referencePosition == EnumGuiReferencePosition.TopLeft ||
                referencePosition == EnumGuiReferencePosition.TopRight) {
                yNoDpi = tempY;
            } else if (referencePosition == EnumGuiReferencePosition.Bottom ||
                referencePosition == EnumGuiReferencePosition.BottomLeft ||
                referencePosition == EnumGuiReferencePosition.BottomRight) {
                yNoDpi = tempY - hNoDpi;
            } else {
                yNoDpi = tempY - (hNoDpi / 2);
            }
        }

        // Pixel values from the no-DPI ones; width and height never drop below 1.
        x = Math.round(xNoDpi * root.dpiScaleFactorWidth);
        y = Math.round(yNoDpi * root.dpiScaleFactorHeight);
        w = Math.max(1, Math.round(wNoDpi * root.dpiScaleFactorWidth));
        h = Math.max(1, Math.round(hNoDpi * root.dpiScaleFactorHeight));

        // Percent of the pixel size, e.g. imgX 10 with w 300 gives 30; zero stays zero.
        if (imgX != 0) {
            imgX = (int) (1.0 * imgX * w / 100);
        }
        if (imgY != 0) {
            imgY = (int) (1.0 * imgY * h / 100);
        }
        // A zero image width or height means the full element width or height.
        if (imgW != 0) {
            imgW = (int) (1.0 * imgW * w / 100);
        } else {
            imgW = w;
        }
        if (imgH != 0) {
            imgH = (int) (1.0 * imgH * h / 100);
        } else {
            imgH = h;
        }
    }

    /**
     * A later action for the same key code replaces the earlier one; the up and held variants
     * follow the same rule.
     */
    public void addKeyDownAction(int keyCode, GuiAction action) {
        if (keyDownActions == null) {
            keyDownActions = new HashMap<Integer, GuiAction>();
        }
        keyDownActions.put(keyCode, action);
    }

    public void addKeyUpAction(int keyCode, GuiAction action) {
        if (keyUpActions == null) {
            keyUpActions = new HashMap<Integer, GuiAction>();
        }
        keyUpActions.put(keyCode, action);
    }

    public void addKeyHeldAction(int keyCode, GuiAction action) {
        if (keyHeldActions == null) {
            keyHeldActions = new HashMap<Integer, GuiAction>();
        }
        keyHeldActions.put(keyCode, action);
    }

    /**
     * Returns null when nothing is registered for the key.
     */
    public GuiAction getKeyDownAction(int keyCode) {
        return keyDownActions == null ? null : keyDownActions.get(keyCode);
    }

    public GuiAction getKeyUpAction(int keyCode) {
        return keyUpActions == null ? null : keyUpActions.get(keyCode);
    }

    public GuiAction getKeyHeldAction(int keyCode) {
        return keyHeldActions == null ? null : keyHeldActions.get(keyCode);
    }

    /**
     * The action must be non-null; unhandled commands are ignored.
     */
    public void doAction(final GuiAction action) {
        switch (action.actionCommand) {
            case GotoPage:
                // action.id is used as the page name.
                root.navigateToPage(action.id);
                break;
            case GotoGroup:
                // A null id does nothing; when the node sits inside a page, that page's contentId
                // is passed along.
                if (action.id != null) {
                    GuiPage parentPage = getParentPage();
                    if (parentPage != null) {
                        root.navigateToGroup(action.id, parentPage.contentId);
                    } else {
                        root.navigateToGroup(action.id, null);
                    }
                }
                break;
            case GotoPreviousPage:
                root.navigateToPage(EnumGuiNavigationConstants.PreviousPage.toString());
                break;
            case GotoSystemPage:
                root.navigateToPage(EnumGuiNavigationConstants.SystemPage.toString());
                break;
            case NewState:
                String newState;
                // A null or empty value sends state "0".
                if (action.value == null || action.value.length() == 0) {
                    newState = "0";
                } else {
                    newState = action.value;
                }
                root.sendCommand(new ControllerCommand("new_state", action.id, newState));
                break;
            case NewValue:
                // For a slider the value is read from the view and rounded to a whole number, e.g.
                // 42.6 is sent as "43"; this path assumes the node is a GuiElement. Other nodes
                // need both id and value non-empty.
                if (this.guiBaseView != null && this.guiBaseView instanceof GuiSliderView) {
                    // Read the new value from the slider view itself
                    GuiSliderView slider = (GuiSliderView)this.guiBaseView;
                    ControllerCommand command = new ControllerCommand("set_value", action.id, String.format("%.0f", slider.getValue()));
                    ((GuiElement) this).sendCommand(command);
                } else if (Utils.StringNotNullOrEmpty(action.id) && Utils.StringNotNullOrEmpty(action.value)) {
                    ControllerCommand command = new ControllerCommand("set_value", action.id, action.value);
                    root.sendCommand(command);
                }
                break;
            case Open:
                root.openPanel(action.id);
                break;
            case Close:
                root.closePanel(action.id);
                break;
            case OpenWeb:
                if (action.value != null) {
                    // Adds an http scheme when neither scheme text appears anywhere in the value;
                    // the rewritten value is stored back on the action.
                    if (!action.value.toLowerCase().contains("http://") && !action.value.toLowerCase().contains("https://")) {
                        action.value = String.format("http://%s", action.value);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.value));
                    root.getGuiActivity().startActivity(intent);
                }
                break;
            case Show:
                // isSet true forces this node's state, while descendants still honour their XML
                // visibility; the node is redrawn afterwards.
                GuiBase baseToShow = root.findGuiBaseWithId(action.id);
                if (baseToShow != null) {
                    baseToShow.setRecursiveVisibility(true, true);
                    baseToShow.drawView();
                }
                break;
            case Hide:
                GuiBase baseToHide = root.findGuiBaseWithId(action.id);
                if (baseToHide != null) {
                    baseToHide.setRecursiveVisibility(false, true);
                    baseToHide.drawView();
                }
                break;
            case OpenWebView: {
                // Values with the "<local>" token need a local connection; without one only an
                // alert dialog is shown.
                if (!TextUtils.isEmpty(action.value) && action.value.contains("<local>") && !ComService.getInstance().isLocalConnection()) {
                    DialogBoxFactory.okDialog(Global.getCurrentActivity(), R.string.need_local_connection, android.R.string.dialog_alert_title).show();
                } else {
                    String url = Utils.replaceUrlTokens(action.value);
                    Intent intent = new Intent(Global.getContext(), FullScreenWebActivity.class);
                    intent.setData(Uri.parse(url));
                    // Started from the current activity; without one the launch is only logged.
                    if (Global.getCurrentActivity() != null) {
                        Global.getCurrentActivity().startActivity(intent);
                    } else {
                        Debugger.e("action" ,"Tried to launch fullscreen web activity, but couldn't find an activity to launch from");
                    }
                }                break;
            } case CallNumber: {
                    // The value is used as a SIP address for the phone call.
                    Uri number = Uri.parse("sip:" + action.value);
                    root.getGuiActivity().placePhoneCall(number);
                    break;
            } case OpenChat: {
                    // Opens a chat URI with a fixed component; a failed start is caught and
                    // logged.
                    Uri chatUri = Uri.parse("skype:" + action.value + "?chat");
                    final Intent skypeIntent = new Intent(Intent.ACTION_VIEW, chatUri);
                    skypeIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
                    skypeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        root.getGuiActivity().startActivity(skypeIntent);
                    } catch (Exception e) {
                        Debugger.e("sip" , "No activity found matching " + chatUri.toString());
                    }
                    break;
            } case PlaySound:
            case PlaySoundLoop:
                // Both sound commands delegate to the action, which holds the play settings.
                action.startPlaying();
                break;
            case StayAwake:
                // Only "1" keeps the screen awake; null or any other value releases it.
                root.getGuiActivity().forceStayAwake(action.value != null && action.value.equals("1"));
                break;
            case ServerCommand:
                final GuiAction.ParamType paramType = action.paramType;
                final String commandText = action.value;
                // PIN commands first ask for a PIN within the action's length limits; commandText
                // must be non-null here. The entered PIN is appended after a space.
                if (paramType == GuiAction.ParamType.Pin || paramType == GuiAction.ParamType.NordanPin) {
                    String suffix;
                    if (commandText.startsWith("set_alarmstatus")) {
                        suffix = Global.getString(R.string.for_alarm);
                    } else {
                        suffix = "";
                    }
                    new PinDialog(root.guiActivity, action.paramMinLength, action.paramMaxLength, suffix, new PinDialog.OnPinEnteredListener() {
                        @Override
                        public void pinEntered(String pin) {
                            if (paramType == GuiAction.ParamType.NordanPin) {
                                // Pad the pin to 8 characters with 'F' and send its MD5 hash
                                String paddedPinText = String.format("%8s", pin).replace(' ', 'F');
                                pin = Utils.md5(paddedPinText);
                            }
                            ControllerCommand command = new ControllerCommand(commandText + " " + pin);
                            root.sendServerCommand(command, true);
                        }
                    }).show();
                } else {
                    ControllerCommand command = new ControllerCommand(commandText);
                    root.sendServerCommand(command, true);
                }
                break;
            default:
                break;
        }
    }

    // ?? Should maybe use strings for Type, Category and Command????
    public void processGuiCommand(String type, GuiElement.EnumGuiCommand command, double fValue, String sValue) {
        // The base version only forwards to every child; subclasses that react override it.
        for (GuiBase child : childElementList) {
            child.processGuiCommand(type, command, fValue, sValue);
        }
    }

    /**
     * A hidden node skips its whole subtree.
     */
    public void sendRefresh() {
        // only refresh children if our parent view was not hidden
        if (isElementShown) {
            for (GuiBase child : childElementList) {
                child.sendRefresh();
            }
        }
    }

    /**
     * Frees the images of hidden views; the walk visits every child, shown or not.
     */
    public void freeUnusedImages() {
        if (guiBaseView != null && !isElementShown) {
            guiBaseView.freeImages();
        }
        for (GuiBase child : childElementList) {
            child.freeUnusedImages();
        }
    }

    /**
     * Swaps a case-insensitive ".svg" extension for ".png", e.g. "Lamp.SVG" becomes "Lamp.png";
     * null logs and returns null.
     */
    protected static String createImageFileName(String in) {
        String out = null;
        if (in == null) {
            Debugger.e(DEFAULT_TAG, "GuiBase.createImageFileName received null argument");
        } else {
            // Some images will be downloaded in SVG format, so we must change the image filename
            String lowcase = in.toLowerCase();
            if (lowcase.endsWith(".svg")) {
                int offset = lowcase.indexOf(".svg");
                in = in.substring(0, offset) + ".png";            // Strip the filename and add .png
            }
            out = in;
        }
        return out;
    }

    /**
     * Add a single file to download list
     */
    protected void addFileToList(String fileName) {
        if (!root.downloadOrders.contains(fileName)) {
            root.downloadOrders.add(new FileDownloadOrder(fileName));
        }
    }

    /**
     * Add a single image to download list
     */
    protected void addImageNameWithDimensionsToList(String screenElementName, int width, int height) {
        // A null name is only logged.
        if (screenElementName != null) {
            // For jpg, jpeg and png the size limits are replaced with -1; other formats keep the
            // requested pixel size.
            if (screenElementName.toLowerCase().endsWith(".jpg") || screenElementName.toLowerCase().endsWith(".jpeg") || screenElementName.toLowerCase().endsWith(".png")) {
                // Remove all known restrictions on original images
                width = -1;
                height = -1;
            }
            ImageDownloadOrder newOrder;
            String localFileName = createImageFileName(screenElementName);
            Boolean isFound = false;
            // An order with the same local name, compared without case, is updated instead of
            // being added twice.
            for (DownloadOrder o : root.downloadOrders) {
                if (o instanceof ImageDownloadOrder && o.localFileName.equalsIgnoreCase(localFileName)) {
                    newOrder = (ImageDownloadOrder)o;
                    newOrder.updateDimensions(width, height);
                    isFound = true;
                    break;
                }
            }

            // If image was not in the download list fetch
            if (!isFound) {
                // A new order is queued only when the image is neither queued nor found on disk.
                if (root.getFileForImageName(localFileName) == null) {
                    // Image was also not on disk, add to download list
                    newOrder = new ImageDownloadOrder(screenElementName, localFileName, width, height, root.projectGui);
                    root.downloadOrders.add(newOrder);
                }
            }
        } else {
            Debugger.e(DEFAULT_TAG, "GuiBase.addImageNameWithDimensionsToList received filename null");
        }
    }

    /**
     * Add images this element needs to the download list
     */
    public void addAllImagesAndFilesToList() {
        // Don't add the background image if we are a WeekTimer or HeatScene widget
        if (backgroundImageName != null) {
            // w and h are already pixels here; images are added only for a positive size.
            if (w > 0 && h > 0 && elementType != EnumGuiElementType.HeatScene && elementType != EnumGuiElementType.WeekTimer) {
                addImageNameWithDimensionsToList(backgroundImageName, w, h);
            }
        }

        // Don't add icon if we are a Button, Image or WeekTimer widget
        if (iconName != null) {
            if (w > 0 && h > 0 && elementType != EnumGuiElementType.Button && elementType != EnumGuiElementType.Image && elementType != EnumGuiElementType.WeekTimer) {
                addImageNameWithDimensionsToList(iconName, w, h);
            }
        }

        // Children are walked even when this node added nothing.
        for (GuiBase child : childElementList) {
            child.addAllImagesAndFilesToList();
        }
    }

    /**
     * Descendants always get isSet false, so one with an explicit XML visibility keeps it, e.g. a
     * child marked visible stays shown while its parent is hidden.
     */
    protected void setRecursiveVisibility(boolean show, boolean isSet) {
        if (isSet || isVisibleSetInXML == VISIBILITY_UNSET) {
            isElementShown = show;
        } else {
            isElementShown = isVisibleSetInXML == VISIBILITY_VISIBLE;
        }
        for (GuiBase child : childElementList) {
            // Use isSet=false to not override if the visibility has been set in the project.xml file
            child.setRecursiveVisibility(show, false);
        }
    }

    /**
     * Walks up through parents and stops at the first page; reaching the root gives null.
     */
    public GuiPage getParentPage() {
        GuiPage retGuiPage = null;
        // Do not search above GuiPage level
        if (this instanceof GuiPage) {
            retGuiPage = (GuiPage)this;
        } else if (!(this instanceof GuiRoot)) {
            retGuiPage = parent.getParentPage();
        }
        return retGuiPage;
    }

    /**
     * Same upward walk, stopping at the first group.
     */
    public GuiGroup getParentGroup() {
        GuiGroup retGuiGroup = null;
        // Do not search above GuiGroup level
        if (this instanceof GuiGroup) {
            retGuiGroup = (GuiGroup)this;
        } else if (!(this instanceof GuiRoot)) {
            retGuiGroup = parent.getParentGroup();
        }
        return retGuiGroup;
    }

    /**
     * Depth-first search in creation order that returns the first panel whose controlId matches
     * without case; a null panelType matches any type.
     */
    public GuiPanel baseFindPanelDialogWithControlId(final String controlId, GuiPanel.EnumGuiPanelType panelType) {
        if (this.controlId != null && this.controlId.equalsIgnoreCase(controlId) && this instanceof GuiPanel) {
            if (panelType == null || panelType == ((GuiPanel)this).panelType) {
                return (GuiPanel)this;
            }
        }
        for (GuiBase element : childElementList) {
            GuiPanel subElement = element.baseFindPanelDialogWithControlId(controlId, panelType);
            if (subElement != null) {
                return subElement;
            }
        }
        return null;
    }

    /**
     * Same depth-first search, without the panel restriction.
     */
    public GuiBase baseFindGuiBaseWithControlId(String controlId) {
        if (this.controlId != null && this.controlId.equalsIgnoreCase(controlId)) {
            return this;
        }
        for (GuiBase element : childElementList) {
            GuiBase subElement = element.baseFindGuiBaseWithControlId(controlId);
            if (subElement != null) {
                return subElement;
            }
        }
        return null;
    }

    /**
     * Recursing first processes ancestors from the top down. At each level the path node is marked
     * shown, sibling pages and groups are hidden, and other siblings are shown subject to their
     * XML visibility.
     */
    public void showParentHideSiblings() {
        if (parent != null) {
            parent.showParentHideSiblings();                    // Traverse parents first
            parent.isElementShown = true;
            if (parent.childElementList != null) {
                for (GuiBase child : parent.childElementList) {
                    if (child == this) {
                        child.isElementShown = true;
                    } else if ((child instanceof GuiPage) || (child instanceof GuiGroup)) {
                        // This is a 'parent' class, so we must handle the hiding of elements here
                        child.setRecursiveVisibility(false, false);
                    } else {
                        child.setRecursiveVisibility(true, false);
                    }
                }
            }
        }
    }

    /**
     * Inflates through the root's shared inflater.
     */
    public View inflate(int resId, ViewGroup parent) {
        return root.inflater.inflate(resId, parent);
    }

    /**
     * The base version only forwards to the children; visual subclasses draw themselves.
     */
    public void drawView() {
        for (GuiBase child : childElementList) {
            child.drawView();
        }
    }

    /**
     * Only logs; elements that react to control changes override it.
     */
    public void controlValueChanged(String controlId) {
        // Needed for Control elements
        Debugger.e(TAG, this + " does not know how to handle a value change from a control element");
    }

    /**
     * Authenticator elements join one collection on the root. Weather elements share one handler
     * per url, and an empty url gets none. Each child's subtree is set up right after that child.
     */
    protected void createHandlers() {
        for (GuiBase child : childElementList) {
            if (child instanceof GuiElement) {
                final GuiElement element = (GuiElement)child;
                if (child.elementType == EnumGuiElementType.Authenticator) {
                    if (root != null) {
                        if (root.authHandlers == null) {
                            root.authHandlers = new AuthenticatorCollection();
                        }
                        root.authHandlers.addAuthenticator(element);
                    }
                } else if (element.elementType == EnumGuiElementType.Weather) {
                    if (root != null) {
                        if (root.weatherHandlers == null) {
                            root.weatherHandlers = new HashMap<String, WeatherHandler>();
                        }
                        WeatherHandler handler = root.weatherHandlers.get(element.url);
                        if (handler == null && !TextUtils.isEmpty(element.url)) {
                            handler = new WeatherHandler(element.url);
                            root.weatherHandlers.put(element.url, handler);
                        }
                        if (handler != null) {
                            handler.addListener(element);
                        }
                    }
                }
            }
            // Recursion follows the child's own handler setup, so descendants register in tree
            // order.
            child.createHandlers();
        }
        // Because controlId is inherited, nodes inside a control-bound container also register as
        // listeners.
        if (!TextUtils.isEmpty(controlId)) {
            GuiElement control = root.controls.get(controlId);
            if (control != null) {
                control.addControlValueChangeListener(this);
            } else {
                Debugger.e(TAG, "No matching element for controlId " + controlId);
            }
        }
    }

    // Shows or hides this element when an incoming command for showMatchId carries a value matching showMatchValue
    public void processTCPcommand(final String[] cmd) {
        // Acts only on commands with at least seven fields whose id field equals showMatchId
        // exactly, and only for the VALUE property.
        boolean isVisibleUpdated = false;
        if (!TextUtils.isEmpty(showMatchId) && showMatchProperty == GuiState.EnumGuiStateMatchProperty.VALUE && cmd.length > GuiBase.CMD_VALUE && cmd[GuiBase.CMD_MATCHID].equals(showMatchId)) {
            boolean equals = false;
            try {
                // Values are compared as numbers first, so "1.0" matches "1"; if either is not a
                // number they are compared as exact strings.
                equals = Float.parseFloat(cmd[GuiBase.CMD_VALUE]) == Float.parseFloat(showMatchValue);
            } catch (NumberFormatException e) {
                equals = cmd[GuiBase.CMD_VALUE].equals(showMatchValue);
            }

            if (showMatchType == GuiState.EnumGuiStateMatchType.EQUAL) {
                // Only show if parent is visible
                if (isElementShown != equals && parent.isElementShown) {
                    setRecursiveVisibility(equals, true);
                    isVisibleUpdated = true;
                }
            } else if (showMatchType == GuiState.EnumGuiStateMatchType.NOT_EQUAL) {
                // Only change visibility if it differs, and parent is visible
                if (isElementShown == equals && parent.isElementShown) {
                    setRecursiveVisibility(!equals, true);
                    isVisibleUpdated = true;
                }
            }
            // Redraws only when the visibility actually changed.
            if (isVisibleUpdated) {
                drawView();
            }
        }
    }

    /**
     * The base version only forwards to the children.
     */
    public void freeResources() {
        for (GuiBase child : childElementList) {
            child.freeResources();
        }
    }

    @Override
    public String toString() {
        // Gives class, type and id, e.g. "GuiPage None (main)".
        return getClass().getSimpleName() + " " + elementType + " (" + id + ")";
    }
}
