/*
 * Builds and runs a page-based control GUI from an XML description. startXmlParsing walks the XML
 * once and builds the group, page, panel and element tree by moving a "current node" cursor down
 * on start tags and back to the parent on end tags. While doing so it fills lookup maps of
 * navigation listeners, match-id listeners and Alarm/Door controls. startDrawing then starts the
 * periodic tasks, shows the start page and refreshes everything. After that, navigation requests,
 * back presses, flings and incoming TCP commands are dispatched through those maps to the affected
 * nodes, and a single-thread scheduled executor drives clock, URL and weather updates until
 * stopTasks shuts it down.
 */
package no.torsadex.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.activities.Gui2Activity;
import no.torsadex.com.ControllerCommand;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.data.ProjectGui;
import no.torsadex.download.DownloadOrder;
import no.torsadex.gui.drawing.ContainerView;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.handlers.AuthenticatorCollection;
import no.torsadex.handlers.UrlMatchIdHandler;
import no.torsadex.handlers.WeatherHandler;
import no.torsadex.services.ComService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Root of the GUI tree. It is its own root and container, owns the lookup maps filled during
 * parsing, and holds the current page, navigation stack and overlay state for the whole GUI.
 */
public class GuiRoot extends Container {
    protected final LayoutInflater inflater;           // The android layout xml inflater

    /**
     * Display density factor taken from DisplayMetrics. It also scales the fling distance
     * threshold; a density of 2.0 makes that threshold 40 px.
     */
    public double density;
    public float dpiScaleFactorWidth, dpiScaleFactorHeight;     // scale factors relative to 160 DPI
    /**
     * Set true only when parseXmlDocument returns without throwing. It stays false when
     * startXmlParsing logs and swallows an IOException.
     */
    public boolean isInitXMLParsedSuccesfully;

    public ArrayList<DownloadOrder> downloadOrders;     // List of images or files to be downloaded

    public ArrayList<GuiSymbolTable> symbolTableList;   // List of symbol tables in the GUI
    /**
     * Non-null only between a SymbolTables start tag and its end tag. Symbol tags outside that
     * span are ignored.
     */
    protected GuiSymbolTable currentSymbolTable;        // The symbol table we're currently parsing

    /**
     * Stays -1 when the root tag has no numeric ver attribute.
     */
    protected int guiVersion;
    /**
     * Null until it is set from the root tag or picked lazily by getStartPageId.
     */
    protected String startPageId;
    protected boolean isShowSystemButtonEnabled;        // show/hide the system button

    /**
     * Copied from the inherited wOrg/hOrg in parseSelf, before any attribute of the root tag is
     * read.
     */
    protected int guiOrginalWidth;
    protected int guiOrginalHeight;

    /**
     * GUI area in 160-DPI units: the pixel size divided by the DPI scale factor. For example, 1080
     * px at 320 dpi gives 540.
     */
    protected float guiAreaWidth;
    protected float guiAreaHeight;

    /**
     * Null until the first successful navigation. Only navigateToPage changes it, and only to a
     * GuiPage.
     */
    protected GuiPage currentPage;                      // The currently shown page (GUI screen)

    /**
     * Ids of pages to return to with PreviousPage, with the most recently left page on top.
     * navigateToPage pushes, pops and trims it.
     */
    protected Stack<String> navigationStack;

    public ArrayList<File> listImageFiles = null;
    public AuthenticatorCollection authHandlers = null;
    public HashMap<String, WeatherHandler> weatherHandlers = null;
    /**
     * Alarm and Door elements keyed by their id. Each is added at its end tag and is used for
     * server status polling and for CONTROL visibility links.
     */
    public HashMap<String, GuiElement> controls = new HashMap<>();
    public boolean isFinishedWithFirstTimeDrawing = false;
    /**
     * Maps a group, page or panel id to the elements whose states match on that GROUP, PAGE or
     * PANEL property. Each element appears at most once per id.
     */
    protected HashMap<String, ArrayList<GuiElement>> navigationListeners = new HashMap<>();
    /**
     * Maps a match id to the nodes that react to it, covering both value-based visibility and
     * element match ids. The periodic tasks also read the special keys curtime and url from it.
     */
    protected HashMap<String, ArrayList<GuiBase>> matchIdListeners = new HashMap<>();
    /**
     * Maps each id to its GUI node and backs every id lookup in this class. An id with no entry
     * yields null.
     */
    protected HashMap<String, GuiBase> guiBasePerId = new HashMap<>();

    public Gui2Activity guiActivity;
    public boolean scaleText;
    protected ProjectGui projectGui;
    /**
     * Panel currently treated as an overlay; the back key and dismissOverlay hide it first. This
     * is only a reference: setOverlay(null) clears it without hiding the panel.
     */
    private GuiPanel overlayPanel;
    private GestureDetector gestureDetector;

    /**
     * Reads the display metrics to derive the DPI scale factors and the GUI area, then creates
     * empty parsing and navigation state. It makes this object the tree root, gives it a container
     * view over the activity's content view, and sets up fling handling. width and height are the
     * pixel sizes of the available area.
     */
    public GuiRoot(Gui2Activity activity, int width, int height) {
        // Passes no parent and no parser; the root's own attributes are read later by parseSelf
        // when the Gui tag is met.
        super(null, null);
        guiActivity = activity;
        projectGui = Global.getUser().getPreferredGui();
        Crashlytics.setString("project_id", Global.getUser().currentProjectId);
        Crashlytics.setString("gui_id", projectGui.id);

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int orientation = Global.getContext().getResources().getConfiguration().orientation;
        DisplayMetrics metrics = activity.getDisplayMetrics();

        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        float dpiX = metrics.xdpi;
        float dpiY = metrics.ydpi;

        density = metrics.density;

        // For example, an xdpi of 320 gives a factor of 2.0, and 160 dpi gives 1.0.
        dpiScaleFactorWidth = dpiX / 160.f;
        dpiScaleFactorHeight = dpiY / 160.f;

        StringBuilder dbgStr = new StringBuilder();
        dbgStr.append("Resolution: W").append("[").append(w).append("]");
        dbgStr.append(" H").append("[").append(h).append("]");
        dbgStr.append(" DPI: w").append("[").append(dpiX).append("]");
        dbgStr.append(" h").append("[").append(dpiY).append("]");
        dbgStr.append(", DPI scale factor W").append("[").append(dpiScaleFactorWidth).append("]");
        dbgStr.append(" H").append("[").append(dpiScaleFactorHeight).append("]");
        double widthCm = w / dpiX * 2.54;
        double heightCm = h / dpiY * 2.54;
        dbgStr.append(" phys size W").append("[").append(widthCm).append("cm]");
        dbgStr.append(" H").append("[").append(heightCm).append("cm]");
        dbgStr.append(" density ").append(density);

        // Cleared here and set only after the whole XML has been read.
        isInitXMLParsedSuccesfully = false;

        navigationStack = new Stack<>();
        downloadOrders = new ArrayList<>();

        symbolTableList = new ArrayList<>();
        currentSymbolTable = null;

        // Uses the width and height passed in, not the display size read above.
        guiAreaWidth = (float) width / dpiScaleFactorWidth;
        guiAreaHeight = (float) height / dpiScaleFactorHeight;

        currentPage = null;

        root = this;
        // The root view wraps the activity's content view, so the whole GUI is drawn inside it.
        guiBaseView = new ContainerView(this, activity.activityContentView);
        createGestureDetector(activity);
    }

    /**
     * Views that asked for images that are not yet available. Every access is synchronized on the
     * list itself.
     */
    private final ArrayList<GuiBaseView> viewsWaitingForImage = new ArrayList<>();

    /**
     * Registers a view once; adding the same view again has no effect.
     */
    public void addViewWaitingForImage(GuiBaseView view) {
        synchronized (viewsWaitingForImage) {
            if (!viewsWaitingForImage.contains(view)) {
                viewsWaitingForImage.add(view);
            }
        }
    }

    /**
     * Calls updateImages on every waiting view while holding the lock, then empties the list, so
     * each registration is served once.
     */
    public void notifyWaitingViews() {
        synchronized (viewsWaitingForImage) {
            for (GuiBaseView view : viewsWaitingForImage) {
                view.updateImages();
            }
            viewsWaitingForImage.clear();
        }
    }

    /**
     * The order matters. createHandlers runs before startTasks, which schedules the weather task
     * only when weatherHandlers is non-null. The tasks start before the first page is shown, and
     * the final refresh runs with isFinishedWithFirstTimeDrawing already true.
     */
    public void startDrawing() {
        createHandlers();
        startTasks();
        navigateToPage(getStartPageId());
        isFinishedWithFirstTimeDrawing = true;
        sendRefresh(); // Update all colors, strings etc. after first time drawing is done...
    }

    /**
     * Shows the panel with this id. Ids that are missing or do not belong to a panel are ignored.
     */
    public void openPanel(String id) {
        GuiBase guiBase = findGuiBaseWithId(id);
        if (guiBase != null && guiBase instanceof GuiPanel) {
            ((GuiPanel) guiBase).show();
        }
    }

    /**
     * Hides the panel and, if it was the overlay, forgets it so that back presses no longer try to
     * dismiss it.
     */
    public void closePanel(String id) {
        GuiBase guiBase = findGuiBaseWithId(id);

        if (guiBase != null && guiBase instanceof GuiPanel) {
            ((GuiPanel) guiBase).hide();
            if (guiBase == overlayPanel) {
                overlayPanel = null;
            }
        }
    }


    /**
     * Navigate to the group corresponding with @groupId
     *
     * @param groupId  The id of the group
     * @param startPid The id of the page if we really want to navigate to a page specified before entering the group
     */
    public void navigateToGroup(String groupId, String startPid) {
        // Only groups are handled here. The group chooses the page, with startPid as a hint, and
        // navigation then goes through navigateToPage with all of its stack handling.
        GuiBase gb = findGuiBaseWithId(groupId);

        if (gb != null && gb instanceof GuiGroup) {
            GuiGroup gg = (GuiGroup) gb;
            GuiPage gp = gg.getBestPageToNavigateTo(startPid);
            if (gp != null && gp.id != null) {
                navigateToPage(gp.id);
            }
        }
    }

    /**
     * Navigate to the page corresponding with @pageId
     *
     * @param pageId The id of the page we're navigating to, or any of the constants in {@link no.torsadex.gui.GuiBase.EnumGuiNavigationConstants }
     * @return True if we successfully navigated to the page, false if not.
     */
    public boolean navigateToPage(String pageId) {
        // Outcomes: an empty id is logged and returns false, and the current page's id refreshes
        // that page and returns false. SystemPage closes the activity, and PreviousPage pops the
        // stack. Any other id is looked up and must belong to a GuiPage to be shown.
        boolean wasSuccessful = false;

        // Drops any overlay reference on every call, even when navigation then fails. The panel
        // itself is not hidden here.
        setOverlay(null);

        if (TextUtils.isEmpty(pageId)) {
            Crashlytics.logException(new RuntimeException("Tried to navigate to page, but id was null"));
            return false;
        } else if (currentPage != null && pageId.equals(currentPage.id)) {
            // For the same page nothing is pushed or shown; the page is only refreshed, and the
            // call reports false.
            currentPage.sendRefresh();
            wasSuccessful = false;
        } else if (pageId.equalsIgnoreCase(GuiBase.EnumGuiNavigationConstants.SystemPage.toString())) {
            Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Info,
                    "User exited GUI by performing a GUI action",
                    "");
            // Closes the GUI activity with RESULT_CANCELED after logging the exit to the server.
            guiActivity.shutDownActivity(Activity.RESULT_CANCELED);
            wasSuccessful = true;
        } else {
            GuiBase gb;
            if (pageId.equalsIgnoreCase(GuiBase.EnumGuiNavigationConstants.PreviousPage.toString())) {
                // Check if we have any children who want to swallow the back press before navigating
                if (currentPage != null && currentPage.guiBaseView != null && currentPage.guiBaseView.onBackPressed())
                    return true;

                // If the current page's view consumed the back press above, the stack is left
                // untouched. Otherwise the top entry is removed and used as the target. An empty
                // stack leaves gb null, so the call returns false.
                if (navigationStack.size() > 0) {
                    String previousPageId = navigationStack.pop();
                    gb = findGuiBaseWithId(previousPageId);
                } else {
                    Debugger.e("navigation", "Tried to navigate back from " +
                            (currentPage != null ? currentPage.id : "null") + ", but navStack is empty");
                    gb = null;
                }
            } else {
                // Unknown ids give null here, but the stack below may still change before that
                // null is checked.
                gb = findGuiBaseWithId(pageId);

                // Example: with stack [A], current page B and target C, the top A differs from B
                // and C is not in the stack, so B is pushed, giving [A, B]. With stack [A, B],
                // current C and target A, A is found and the stack is cleared from there, giving
                // [] with nothing pushed. When the top already equals the current id, nothing
                // changes.
                if (currentPage != null && gb != currentPage) {
                    // We can now navigate to a page from several places, so check if the previous page is on the top of the stack
                    // If not, push the page on the stack before we navigate.
                    if ((navigationStack.size() == 0) || !navigationStack.peek().equalsIgnoreCase(currentPage.id)) {
                        // Clear navigation stack from target page if the page is found there
                        if (navigationStack.contains(pageId)) {
                            // Clearing the subList view removes the target and every entry above
                            // it from the stack itself. contains compares ids exactly, while the
                            // peek check above ignores case.
                            navigationStack.subList(navigationStack.indexOf(pageId), navigationStack.size()).clear();
                        } else {
                            navigationStack.push(currentPage.id);
                        }
                    }
                }
            }

            if (gb != null) {
                if (gb instanceof GuiPage) {
                    // The old and new group and page ids are captured before currentPage changes,
                    // because the listeners need both sides.
                    String oldGroupId = (currentPage != null && currentPage.getParentGroup() != null) ? currentPage.getParentGroup().id : null;
                    String oldPageId = (currentPage != null) ? currentPage.id : null;
                    String newGroupId = (gb.getParentGroup() != null) ? gb.getParentGroup().id : null;
                    String newPageId = gb.id;

                    currentPage = (GuiPage) gb;

                    // Shows the new page within its parent and hides its siblings, then sets its
                    // visibility recursively before redrawing.
                    currentPage.showParentHideSiblings();
                    currentPage.setRecursiveVisibility(true, true);
                    drawView();
                    // Navigation listeners run only after the page switch and the redraw.
                    notifyNavigation(oldGroupId, oldPageId, newGroupId, newPageId);
                    wasSuccessful = true;
                } else {
                    // A non-page id, such as a group or a panel, does not navigate here;
                    // navigateToGroup and openPanel handle those.
                    wasSuccessful = false;
                }
            }
        }

        return wasSuccessful;
    }

    /**
     * Sends leave events before enter events: old group NOT_EQUAL, new group EQUAL, old page
     * NOT_EQUAL, new page EQUAL. When the group does not change, its listeners get NOT_EQUAL and
     * then EQUAL, ending on EQUAL. Null or empty ids are skipped.
     */
    public void notifyNavigation(String oldGroupId, String oldPageId, String newGroupId, String newPageId) {
        // We're navigating, so update all elements that care about this navigation update
        if (!TextUtils.isEmpty(oldGroupId)) {
            ArrayList<GuiElement> guiElementList = navigationListeners.get(oldGroupId);
            if (guiElementList != null) {
                for (GuiElement ge : guiElementList) {
                    ge.notifyNavigation(GuiState.EnumGuiStateMatchProperty.GROUP, GuiState.EnumGuiStateMatchType.NOT_EQUAL, oldGroupId);
                }
            }
        }

        if (!TextUtils.isEmpty(newGroupId)) {
            ArrayList<GuiElement> guiElementList = navigationListeners.get(newGroupId);
            if (guiElementList != null) {
                for (GuiElement ge : guiElementList) {
                    ge.notifyNavigation(GuiState.EnumGuiStateMatchProperty.GROUP, GuiState.EnumGuiStateMatchType.EQUAL, newGroupId);
                }
            }
        }

        if (!TextUtils.isEmpty(oldPageId)) {
            ArrayList<GuiElement> guiElementList = navigationListeners.get(oldPageId);
            if (guiElementList != null) {
                for (GuiElement ge : guiElementList) {
                    ge.notifyNavigation(GuiState.EnumGuiStateMatchProperty.PAGE, GuiState.EnumGuiStateMatchType.NOT_EQUAL, oldPageId);
                }
            }
        }

        if (!TextUtils.isEmpty(newPageId)) {
            ArrayList<GuiElement> guiElementList = navigationListeners.get(newPageId);
            if (guiElementList != null) {
                for (GuiElement ge : guiElementList) {
                    ge.notifyNavigation(GuiState.EnumGuiStateMatchProperty.PAGE, GuiState.EnumGuiStateMatchType.EQUAL, newPageId);
                }
            }
        }
    }

    /**
     * Called when a gui base view's visibility has changed because of a panel
     *
     * @param panelId     the id of the panel
     * @param setVisible  did the panel become visible or not visible
     */
    public void notifyPanelVisibilityChange(String panelId, boolean setVisible) {
        // Panels share navigationListeners with groups and pages. A panel that becomes visible
        // sends EQUAL, and one that is hidden sends NOT_EQUAL.
        ArrayList<GuiElement> guiElementList = navigationListeners.get(panelId);
        if (guiElementList != null) {
            for (GuiElement ge : guiElementList) {
                ge.notifyNavigation(GuiState.EnumGuiStateMatchProperty.PANEL, setVisible ? GuiState.EnumGuiStateMatchType.EQUAL :
                        GuiState.EnumGuiStateMatchType.NOT_EQUAL, panelId);
            }
        }
    }

    /**
     * Find the GuiBase view with the following id
     */
    public GuiBase findGuiBaseWithId(String searchedId) {
        // Map lookup; an id with no entry returns null.
        return guiBasePerId.get(searchedId);
    }

    /**
     * Find the GuiBase view with the following controlId specified.
     */
    public GuiBase findGuiBaseWithControlId(String searchedControlId) {
        // Unlike the id lookup, this delegates to the inherited search instead of a map.
        return baseFindGuiBaseWithControlId(searchedControlId);
    }

    /**
     * Find the match id for the GuiBase view with the following id
     */
    public String getMatchIdForElement(String searchedId) {
        GuiBase guiBase = findGuiBaseWithId(searchedId);
        // Returns null both for unknown ids and for ids of non-element nodes such as pages.
        return (guiBase instanceof GuiElement) ? ((GuiElement) guiBase).matchId : null;
    }

    /**
     * A null type matches any type, but matchId must be non-null because equals is called on it.
     * Only Alarm and Door elements live in controls. When several match, the one returned depends
     * on HashMap iteration order.
     */
    public GuiElement getControlWithMatchId(GuiBase.EnumGuiElementType elementTyp, String matchId) {
        GuiElement control = null;
        for (GuiElement c : controls.values()) {
            if (elementTyp == null || c.elementType == elementTyp) {
                if (matchId.equals(c.matchId)) {
                    control = c;
                    break;
                }
            }
        }
        return control;
    }

    public void setOverlay(GuiPanel overlay) {
        overlayPanel = overlay;
    }

    /**
     * Precondition: an overlay is set (see hasOverlay); the assert is checked only when assertions
     * are enabled. Tests the point against the overlay content view's visible rectangle in global
     * coordinates.
     */
    public boolean isInsideOverlay(int x, int y) {
        assert overlayPanel != null;
        Rect contentBounds = new Rect();
        overlayPanel.guiBaseView.getContentView().getGlobalVisibleRect(contentBounds);
        return contentBounds.contains(x, y);
    }

    public boolean hasOverlay() {
        return overlayPanel != null;
    }

    /**
     * Creates the detector once per root; later calls keep the existing one.
     */
    public void createGestureDetector(Gui2Activity guiActivity) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(guiActivity, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Ignores flings that have no current page, are missing an event, or are more
                    // vertical than horizontal.
                    if (currentPage == null || e1 == null || e2 == null ||
                            Math.abs(velocityY) > Math.abs(velocityX)) {
                        return false;
                    }

                    // Needs horizontal travel beyond 20 dp; a density of 2.0 requires more than 40
                    // px. A rightward swipe goes to the right page id and a leftward one to the
                    // left page id. Without such an id, the fling is not consumed.
                    if (e2.getX() - e1.getX() > 20 * density) {
                        // Swipe right
                        if (currentPage.getRightPage() != null) {
                            navigateToPage(currentPage.getRightPage());
                            return true;
                        }
                    } else if (e1.getX() - e2.getX() > 20 * density) {
                        // Swipe left
                        if (currentPage.getLeftPage() != null) {
                            navigateToPage(currentPage.getLeftPage());
                            return true;
                        }
                    }

                    return false;
                }
            });
        }
    }

    public boolean dismissOverlay() {
        boolean dismissed;
        // Assigns inside the condition: dismissed records whether an overlay existed, and only
        // then is the overlay hidden and forgotten.
        if (dismissed = hasOverlay()) {
            overlayPanel.hide();
            overlayPanel = null;
        }
        return dismissed;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    /**
     * Get a File object for the image name we have received.
     */
    public File getFileForImageName(String relativeImagename) {
        // Maps the name through createImageFileName and resolves it under the GUI directory.
        // Returns null, with a log entry, for a null name or for a file that does not exist.
        File retVal;

        if (relativeImagename == null) {
            Debugger.e("default", "GuiRoot.getFileForImageName received image name null");
            return null;
        } else {
            String imageName = createImageFileName(relativeImagename);
            retVal = new File(projectGui.getGuiDir(), imageName);

            if (!retVal.exists()) {
                Debugger.e(this, "getFileForImageName()- ERROR - NOT FOUND File for image name [" + imageName + "]");
                retVal = null;
            }
        }

        return retVal;
    }

    /**
     * Returns the symbol table element corresponding to the symbolTableRef we send as param.
     */
    public GuiSymbolTable getSymbolTable(String symbolTableRef) {
        // Strip to only find number
        String strippedRef = symbolTableRef.replaceAll(".*%st:(\\d+)", "$1");

        // The regex keeps the digits after the last %st:, so "color%st:12" becomes "12" and table
        // 12 is searched. Text without %st: is left whole and must itself be a number. Text after
        // the digits, as in "%st:12x" giving "12x", makes parsing fail, which is logged and
        // returns null. symbolTableRef must be non-null.
        try {
            int number = Integer.parseInt(strippedRef);

            for (GuiSymbolTable symbolTable : symbolTableList) {
                if (symbolTable.id == number) {
                    return symbolTable;
                }
            }
        } catch (NumberFormatException e) {
            Debugger.e(e, "Unable to parse " + symbolTableRef + " (stripped version:" + strippedRef + ")");
        }
        return null;
    }

    /**
     * Get a symbol table with the id asked for
     */
    public GuiSymbolTable getSymbolTableWithId(int tableId) {
        // Linear scan; if ids repeat, the first table with the id wins.
        for (GuiSymbolTable symbolTable : symbolTableList) {
            if (symbolTable.id == tableId) {
                return symbolTable;
            }
        }

        return null;
    }

    /**
     * Get a symbol with the id asked for
     */
    public GuiSymbol getSymbolInTable(String symbolTableRef, int symbolId) {
        // Returns null when the table reference cannot be resolved; otherwise the table's own
        // lookup decides the result.
        GuiSymbolTable symbolTable = getSymbolTable(symbolTableRef);
        return symbolTable != null ? symbolTable.getSymbolWithId(symbolId) : null;
    }

    public void sendCommand(ControllerCommand command) {
        // Goes straight to the communication service singleton, whereas sendServerCommand goes
        // through the activity.
        ComService.getInstance().sendCommand(command);
    }

    public void sendServerCommand(ControllerCommand command, boolean isSetCommand) {
        guiActivity.sendServerCommand(command, isSetCommand);
    }

    /**
     * Asks the server for fresh statuses before the inherited refresh updates this tree.
     */
    @Override
    public void sendRefresh() {
        // Update the server states
        sendServerRefresh();

        // Refresh urls and values matching
        super.sendRefresh();
    }

    /**
     * Polls only Alarm and Door controls, each with its match id and isSetCommand set to false. An
     * Alarm sends get_alarmstatus and a Door sends door_status.
     */
    public void sendServerRefresh() {
        // Update control variables
        for (GuiElement ge : controls.values()) {
            // Fetch needed variables from the server
            if (ge.elementType == GuiBase.EnumGuiElementType.Alarm) {
                sendServerCommand(new ControllerCommand("get_alarmstatus", ge.matchId), false);
            } else if (ge.elementType == GuiBase.EnumGuiElementType.Door) {
                sendServerCommand(new ControllerCommand("door_status", ge.matchId), false);
            }
        }
    }

    @Override
    public void processTCPcommand(final String[] parts) {
        // Drops commands too short to hold a state part; otherwise the match-id part selects the
        // listeners. Each listener's handling is posted to the content view, so it runs later on
        // the main thread in list order. With no container view, nothing is delivered.
        if (parts.length > CMD_STATE) {
            ArrayList<GuiBase> guiBaseList = matchIdListeners.get(parts[CMD_MATCHID]);
            if (guiBaseList != null) {
                for (final GuiBase guiBase : guiBaseList) {
                    if (containerView != null) {
                        containerView.getContentView().post(new Runnable() {
                            @Override
                            public void run() {
                                guiBase.processTCPcommand(parts);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Cursor for tree building: start tags create a child of it and move it down, and end tags
     * move it back to the parent.
     */
    protected GuiBase guiBaseCurrentlyParsed;    // The GUI element we're currently parsing in the XML
    /**
     * Set by a State start tag and cleared by its end tag, so Action tags know whether they belong
     * to a state.
     */
    protected GuiState guiStateCurrentlyParsed;  // The GUI state we're currently parsing in the XML

    /**
     * Parse the initXML.
     * The input initXML describe the gui as well as some definitions such as colors, strings etc.
     *
     * @param xmlIn the stream to read the initXML from; it is closed afterwards
     */
    public void startXmlParsing(InputStream xmlIn) throws XmlPullParserException {
        // An XmlPullParserException passes through to the caller, while an IOException is only
        // logged and leaves isInitXMLParsedSuccesfully false. The stream is closed in every case.
        // The image and file list is built after a read error too, but not when a parser exception
        // is thrown.
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(xmlIn, null);

            // Do the actual reading of the XML
            parseXmlDocument(parser);

            isInitXMLParsedSuccesfully = true;
        } catch (XmlPullParserException e) {
            throw e;
        } catch (IOException e) {
            Debugger.e(e, "createGuiStructure()");
        } finally {
            try {
                xmlIn.close();
            } catch (IOException e) {
                Debugger.e(e, "createGuiStructure() - Caught exception on closing input stream");
            }
        }
        // Add all images and files to the list
        addAllImagesAndFilesToList();
    }

    /**
     * Makes a single pass over the pull events, acting only on START_TAG and END_TAG and matching
     * tag names case-insensitively. Any other exception, such as a NumberFormatException from an
     * idle state value, is logged and rewrapped as an XmlPullParserException, so callers see one
     * failure type.
     */
    private void parseXmlDocument(XmlPullParser parser) throws XmlPullParserException, IOException {
        try {
            while (XmlPullParser.END_DOCUMENT != parser.next()) {
                // getName is null for text events, but tagName is only used inside the START_TAG
                // and END_TAG branches.
                String tagName = parser.getName();
                if (XmlPullParser.START_TAG == parser.getEventType()) {
                    if (tagName.equalsIgnoreCase("Gui")) {
                        // Set style for the root from file
                        parseSelf(parser);
                        // Parses the root's attributes first; the root then becomes the parent for
                        // top-level groups, pages and panels.
                        guiBaseCurrentlyParsed = this;
                    } else if (tagName.equalsIgnoreCase("Grp")) {
                        // Each node is built with the cursor as its parent and becomes the new
                        // cursor; its end tag moves the cursor back up.
                        guiBaseCurrentlyParsed = new GuiGroup((Container) guiBaseCurrentlyParsed, parser);
                    } else if (tagName.equalsIgnoreCase("Page")) {
                        guiBaseCurrentlyParsed = new GuiPage((Container) guiBaseCurrentlyParsed, parser);
                    } else if (tagName.equalsIgnoreCase("Panel")) {
                        guiBaseCurrentlyParsed = new GuiPanel((Container) guiBaseCurrentlyParsed, parser);
                    } else if (tagName.equalsIgnoreCase("Element")) {
                        guiBaseCurrentlyParsed = new GuiElement((Container) guiBaseCurrentlyParsed, parser);
                    } else if (tagName.equalsIgnoreCase("Listener")) {
                        guiBaseCurrentlyParsed = new Listener((Container) guiBaseCurrentlyParsed, parser);
                    } else if (tagName.equalsIgnoreCase("State") && guiBaseCurrentlyParsed instanceof GuiElement) {
                        final GuiElement guiElement = (GuiElement) guiBaseCurrentlyParsed;
                        final GuiState state = new GuiState(guiElement, parser);
                        guiElement.stateList.add(state);

                        // Check for elements interested in pointer events
                        if (state.stateType == GuiState.EnumGuiStateType.Pressed || state.stateType == GuiState.EnumGuiStateType.Release ||
                                state.stateType == GuiState.EnumGuiStateType.Hold || guiElement.elementType == GuiBase.EnumGuiElementType.Weather) {
                            // Pressed, Release and Hold states, and any state of a Weather
                            // element, mark the element as taking touches.
                            guiElement.hasPointerEvents = true;
                        }

                        guiStateCurrentlyParsed = state;

                        // Check for page/group/panel listeners
                        if (state.matchProperty.equals(GuiState.EnumGuiStateMatchProperty.GROUP) ||
                                state.matchProperty.equals(GuiState.EnumGuiStateMatchProperty.PAGE) ||
                                state.matchProperty.equals(GuiState.EnumGuiStateMatchProperty.PANEL)) {
                            // The state's matchValue is the group, page or panel id. The element
                            // is registered once per id so that notifyNavigation and
                            // notifyPanelVisibilityChange reach it.
                            ArrayList<GuiElement> guiElementList = navigationListeners.get(state.matchValue);
                            if (guiElementList == null) {
                                guiElementList = new ArrayList<>();
                                navigationListeners.put(state.matchValue, guiElementList);
                            }

                            if (!guiElementList.contains(guiElement)) {
                                guiElementList.add(guiElement);
                            }
                        }
                        // Idle states become activity idle callbacks that run the state's actions
                        // after the delay.
                        if (state.stateType == GuiState.EnumGuiStateType.Idle) {
                            getGuiActivity().addIdleCallback(new Gui2Activity.IdleCallback() {
                                {
                                    // The idle state's match value is a number of seconds, for
                                    // example "30" gives 30000 ms. A non-numeric value throws here
                                    // and is caught by the generic handler below, which ends
                                    // parsing and fails it.
                                    delayMs = Integer.parseInt(state.matchValue) * 1000;
                                }

                                @Override
                                public void run() {
                                    // Perform actions for the state we've found
                                    guiElement.doActionsForState(state);
                                }
                            });
                        }

                    } else if (tagName.equalsIgnoreCase("Action")) {
                        // Actions inside a State are added to that state. Otherwise the action is
                        // built with the current node as its owner, and the returned object is not
                        // kept here.
                        if (guiStateCurrentlyParsed != null) {
                            GuiAction guiAction = new GuiAction(guiStateCurrentlyParsed, parser);
                            guiStateCurrentlyParsed.addAction(guiAction);
                        } else {
                            new GuiAction(guiBaseCurrentlyParsed, parser);
                        }
                    } else if (tagName.equalsIgnoreCase("SymbolTables")) {
                        // Each SymbolTables tag starts a new table, and Symbol tags are added to
                        // it until the closing tag.
                        currentSymbolTable = new GuiSymbolTable(parser);
                        symbolTableList.add(currentSymbolTable);
                    } else if (tagName.equalsIgnoreCase("Symbol")) {
                        if (currentSymbolTable != null) {
                            GuiSymbol symbol = new GuiSymbol(parser);
                            currentSymbolTable.symbolList.add(symbol);
                        }
                    } else if (tagName.equalsIgnoreCase("Gesture")) {
                        // Gesture attributes apply only to the page currently being parsed.
                        if (guiBaseCurrentlyParsed != null && guiBaseCurrentlyParsed instanceof GuiPage) {
                            ((GuiPage) guiBaseCurrentlyParsed).parseGestureAttributes(parser);
                        }
                    }
                }
                // End tags finish registering the node just parsed, using values its constructor
                // already read.
                if (XmlPullParser.END_TAG == parser.getEventType()) {
                    if (tagName.equalsIgnoreCase("Gui")) {
                        guiBaseCurrentlyParsed = this;
                    } else if (tagName.equalsIgnoreCase("Grp") ||
                            tagName.equalsIgnoreCase("Page") ||
                            tagName.equalsIgnoreCase("Panel") ||
                            tagName.equalsIgnoreCase("Element") ||
                            tagName.equalsIgnoreCase("Listener")) {
                        // With a null cursor the end tag is ignored.
                        if (guiBaseCurrentlyParsed != null) {
                            // Check if we have to add some special callbacks to the elements
                            if (guiBaseCurrentlyParsed.elementType == GuiBase.EnumGuiElementType.Alarm ||
                                    guiBaseCurrentlyParsed.elementType == GuiBase.EnumGuiElementType.Door) {
                                // Add a direct pointer for the controls to this element so we can quickly control the elements value
                                controls.put(guiBaseCurrentlyParsed.id, (GuiElement) guiBaseCurrentlyParsed);
                            }

                            // Check if this is a panel
                            if (!TextUtils.isEmpty(guiBaseCurrentlyParsed.showMatchId) &&
                                    guiBaseCurrentlyParsed.showMatchProperty == GuiState.EnumGuiStateMatchProperty.VALUE) {
                                // Visibility driven by a match-id value overrides any visibility
                                // set in the XML. The node goes to the front of that id's listener
                                // list, ahead of elements that only match on the same id, so it
                                // receives each command first.
                                guiBaseCurrentlyParsed.isVisibleSetInXML = GuiBase.VISIBILITY_UNSET;

                                ArrayList<GuiBase> guiBaseList = matchIdListeners.get(guiBaseCurrentlyParsed.showMatchId);
                                if (guiBaseList == null) {
                                    guiBaseList = new ArrayList<>();
                                    matchIdListeners.put(guiBaseCurrentlyParsed.showMatchId, guiBaseList);
                                }
                                if (!guiBaseList.contains(guiBaseCurrentlyParsed)) {
                                    guiBaseList.add(0, guiBaseCurrentlyParsed);
                                }
                            }

                            // Check if this element is controlled by another element
                            if (guiBaseCurrentlyParsed.showMatchProperty == GuiState.EnumGuiStateMatchProperty.CONTROL) {
                                // The controlling element is looked up among controls whose end
                                // tag has already passed, so the Alarm or Door must appear earlier
                                // in the XML. Otherwise no listener is added.
                                guiBaseCurrentlyParsed.isVisibleSetInXML = GuiBase.VISIBILITY_UNSET;

                                GuiElement control = controls.get(guiBaseCurrentlyParsed.controlId);
                                if (control != null) {
                                    control.addControlValueChangeListener(guiBaseCurrentlyParsed);
                                }
                            }

                            // Check if the matchId is a url
                            if (guiBaseCurrentlyParsed instanceof GuiElement) {
                                GuiElement guiElement = (GuiElement) guiBaseCurrentlyParsed;
                                if (!TextUtils.isEmpty(guiElement.matchId)) {
                                    String matchId = guiElement.matchId;

                                    // The literal match id url registers the element's url with
                                    // the shared URL handler, which the five-minute task
                                    // refreshes.
                                    if (matchId.equals("url")) {
                                        UrlMatchIdHandler.getInstance().addUrl(guiElement.url);
                                    }

                                    // For all elements with a registered match id, add it to the list of listeners
                                    ArrayList<GuiBase> guiBaseList = matchIdListeners.get(matchId);
                                    if (guiBaseList == null) {
                                        guiBaseList = new ArrayList<>();
                                        matchIdListeners.put(matchId, guiBaseList);
                                    }
                                    if (!guiBaseList.contains(guiBaseCurrentlyParsed)) {
                                        guiBaseList.add(guiBaseCurrentlyParsed);
                                    }
                                }
                            }

                            // Move up to parent in the tree structure
                            guiBaseCurrentlyParsed = guiBaseCurrentlyParsed.parent;
                        }
                    } else if (tagName.equalsIgnoreCase("State")) {
                        // Ends the state, so following actions attach to the node rather than to
                        // this state.
                        guiStateCurrentlyParsed = null;
                    } else if (tagName.equalsIgnoreCase("Action")) {
                        // Nothing to be done here
                    } else if (tagName.equalsIgnoreCase("SymbolTables")) {
                        currentSymbolTable = null;
                    } else if (tagName.equalsIgnoreCase("Symbol")) {
                        // Nothing to be done here
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Debugger.e(e, "readXml() - An exception was thrown when parsing the initXml");
            throw e;
        } catch (Exception e) {
            Debugger.e(e, "GuiRoot. Caught exception");
            // Keeps the original exception as the cause.
            throw new XmlPullParserException("Unable to read the initXML: " + e, parser, e);
        }
    }

    /**
     * Parse the attributes of the root
     */
    @Override
    protected void parseSelf(XmlPullParser parser) {
        // Sets defaults first so that attributes missing from the root tag leave known values.
        // parseCommonAttributes runs before the loop over root-only attributes.
        int attributeCount = parser.getAttributeCount();
        String attributeName = "";
        String attributeValue = "";

        // Takes the inherited original size as it stands before any attribute of this tag is read.
        guiOrginalWidth = wOrg;
        guiOrginalHeight = hOrg;
        isShowSystemButtonEnabled = false;

        startPageId = null;
        guiVersion = -1;

        // Sets the default font before the common attributes are read.
        textFontName = "Ubuntu";

        // Read properties common to all elements.
        parseCommonAttributes(parser);

        for (int i = 0; i < attributeCount; i++) {
            attributeName = parser.getAttributeName(i);
            attributeValue = parser.getAttributeValue(i);

            if (attributeName.equalsIgnoreCase("ver")) {
                try {
                    // A non-numeric version is ignored, leaving -1.
                    guiVersion = Integer.parseInt(attributeValue);
                } catch (Exception e) {
                }
            } else if (attributeName.equalsIgnoreCase("startPageId")) {
                startPageId = attributeValue;
            } else if (attributeName.equalsIgnoreCase("showSystemButton")) {
                // Only a case-insensitive "true" enables it; the flag was reset to false above.
                if (attributeValue.equalsIgnoreCase("true"))
                    isShowSystemButtonEnabled = true;
            } else if (attributeName.equalsIgnoreCase("scaleText")) {
                // scaleText is not reset above; it is only turned on here.
                if (attributeValue.equalsIgnoreCase("true"))
                    scaleText = true;
            }
        }

        // Synchronize with view
        guiBaseView.updateImages();
        // The root view refreshes its images and background once the root's attributes are known.
        guiBaseView.setBackgroundColor();
    }

    public Gui2Activity getGuiActivity() {
        return guiActivity;
    }

    /**
     * The back key first dismisses an overlay. Only when there is none does it navigate to the
     * previous page, and that result tells whether the press was used.
     */
    public boolean onBackPressed() {
        // Dismiss overlay if present
        boolean wasOverlayShown = dismissOverlay();

        return !wasOverlayShown ? navigateToPage(GuiBase.EnumGuiNavigationConstants.PreviousPage.toString()) : wasOverlayShown;
    }

    public String getStartPageId() {
        // The fallback picks the first direct child that is a page and caches it. The log runs
        // even when none is found, and a null result makes navigateToPage fail.
        if (startPageId == null) {
            for (GuiBase elm : childElementList) {
                if (elm instanceof GuiPage) {
                    startPageId = elm.id;
                    break;
                }
            }
            Debugger.e("gui", "No start page specified, so we picked " + startPageId);
        }
        return startPageId;
    }

    /**
     * Single-thread scheduler shared by all periodic tasks, so their runs never overlap.
     * getExecutor replaces it when it is null or shut down.
     */
    ScheduledExecutorService executor;

    ScheduledFuture curtimeTask,
            weatherTask,
            urlMatchIdTask;

    /**
     * Tasks scheduled by other code through scheduleRecurringTask, kept so that stopTasks can
     * cancel them.
     */
    ArrayList<ScheduledFuture> recurringTasks;

    protected void startCurtimeTask() {
        // Does not reschedule while a previous task is still active.
        if (curtimeTask == null || curtimeTask.isDone()) {
            // Starting at once and then every second, refreshes each element listening on curtime,
            // on the executor thread.
            curtimeTask = getExecutor().scheduleAtFixedRate(new Runnable() {
                    // The listener list is looked up lazily and kept once found.
                    ArrayList<GuiBase> curtimeListeners = null;

                    @Override
                    public void run() {
                        if (curtimeListeners == null)
                            curtimeListeners = matchIdListeners.get("curtime");

                        if (curtimeListeners != null) {
                            // Update all observing elements of this event
                            for (GuiBase guiBase : curtimeListeners) {
                                guiBase.sendRefresh();
                            }
                        }
                    }
                },
                0,              // Initial delay
                1, TimeUnit.SECONDS);
        }
    }

    protected void startUrlMatchIdTask() {
        // Skipped when the URL handler has no URLs. Otherwise it refreshes the url listeners
        // immediately and then every five minutes.
        if ((UrlMatchIdHandler.getInstance().numberOfUrls() > 0) && (urlMatchIdTask == null || urlMatchIdTask.isDone())) {
            urlMatchIdTask = getExecutor().scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            UrlMatchIdHandler.getInstance().updateStrings(matchIdListeners.get("url"));
                        }
                    },
                    0,
                    5, TimeUnit.MINUTES);
        }
    }

    public ScheduledExecutorService getExecutor() {
        // Creates a new executor lazily when there is none or the old one was shut down, for
        // example after stopTasks.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        return executor;
    }

    public void startTasks() {
        // We need the curtime if anything asks for it
        if (matchIdListeners.get("curtime") != null) {
            startCurtimeTask();
        }

        // All elements with url matches
        startUrlMatchIdTask();

        // All forecast elements
        if ((weatherTask == null || weatherTask.isDone()) && weatherHandlers != null) {
            // Updates the forecast for every weather handler, starting at once and then hourly;
            // skipped when no handler map exists.
            weatherTask =
                    getExecutor().scheduleAtFixedRate(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (weatherHandlers != null) {
                                        for (WeatherHandler wh : weatherHandlers.values()) {
                                            wh.updateForecast();
                                        }
                                    }
                                }
                            },
                            0,
                            1, TimeUnit.HOURS);
        }
    }

    /**
     * Cancels every task with interruption, clears the tracked recurring tasks, then shuts the
     * executor down and drops it so a later getExecutor call creates a fresh one.
     */
    public void stopTasks() {
        // Shutdown
        if (curtimeTask != null) {
            curtimeTask.cancel(true);
            curtimeTask = null;
        }

        if (urlMatchIdTask != null) {
            urlMatchIdTask.cancel(true);
            urlMatchIdTask = null;
        }

        if (weatherTask != null) {
            weatherTask.cancel(true);
            weatherTask = null;
        }

        if (recurringTasks != null) {
            for (ScheduledFuture task : recurringTasks) {
                task.cancel(true);
            }
            recurringTasks.clear();
        }

        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Unlike the built-in tasks, this does not create an executor; with none running it returns
     * null and schedules nothing. Scheduled tasks are tracked so that stopTasks cancels them.
     */
    public ScheduledFuture scheduleRecurringTask(Runnable command, long initialDelay, long period, TimeUnit unit) {
        ScheduledFuture scheduledFuture = null;
        if (recurringTasks == null) {
            recurringTasks = new ArrayList<>();
        }

        if (executor != null && !executor.isShutdown()) {
            scheduledFuture = executor.scheduleAtFixedRate(command, initialDelay, period, unit);
            recurringTasks.add(scheduledFuture);
        }

        return scheduledFuture;
    }
}
