/*
 * Shows a weather symbol image for the forecast period that the element's weather handler reports
 * as currently valid. The constructor builds an image view placed and sized from the element's
 * image geometry, then calls updateGuiControl. That method finds the handler by the element's URL,
 * stores the period's symbol number and calls updateImages. updateImages maps the number through
 * the symbol table named in the element's text format and swaps the image.
 */
package no.torsadex.gui.drawing;

import android.widget.RelativeLayout;

import no.torsadex.Debugger;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiState;
import no.torsadex.gui.GuiSymbol;
import no.torsadex.handlers.WeatherHandler;

/**
 * Weather view showing the symbol of the currently valid forecast period.
 */
public class GuiWeatherView extends GuiBaseView {
	private GuiElement guiElement;
    /**
     * Symbol number of the last forecast found. As an int field it starts at 0, so a lookup with 0
     * is possible before any forecast arrives; negative values skip the lookup.
     */
    private int symbolNumber;

    @Override
	public void updateImages() {
		GuiState guiState = guiElement.getGuiStateWithMatch(null, 0.0);
		// A negative number, or a format without the %st: marker, leaves the current image
		// unchanged, and so does a number with no entry in the table.
		if ((symbolNumber >= 0) && guiState.textInformation.textFormat.contains("%st:")) {
            // Element based on a symbol table: use the current symbol number as key into the table
            GuiSymbol sym = guiElement.root.getSymbolInTable(guiState.textInformation.textFormat, symbolNumber);
            if (sym != null) {
                iconView.changeImageTo(sym.imageName, this);
            }
        }
    }

    @Override
    public void updateGuiControl() {
        WeatherHandler wh = guiElement.root.weatherHandlers.get(guiElement.url);
        if (wh == null) {
            Debugger.e("weather", "No handler for " + guiElement.url);
        } else {
            WeatherHandler.ForecastPeriod currentForeCast = wh.getValidForecast(null);
            if (currentForeCast != null) {
                symbolNumber = currentForeCast.symbolNumber;
                updateImages();
            } else {
                Debugger.e("weather", "No forecast found for current period");
            }
        }
    }

	public GuiWeatherView(GuiElement guiElement) {
		this.guiElement = guiElement;
		this.guiBase = guiElement;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.guiElement.imgW, this.guiElement.imgH);
		lp.setMargins(this.guiElement.imgX, this.guiElement.imgY, 0, 0);		
		iconView = new GuiImageView(this, guiElement.root.getGuiActivity(), null, lp);
		contentView = iconView.imageView;
		contentView.setOnTouchListener(this);
		if (guiElement.backgroundColor != 0) {
			contentView.setBackgroundColor(guiElement.backgroundColor);
		}
        // Runs the first lookup at once so the image is set as soon as the view exists; a missing
        // handler or forecast is only logged and leaves no image.
        updateGuiControl();
	}
}
