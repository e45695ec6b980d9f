/*
 * Builds tile URLs for a tile cache laid out as nested directories. The zoom level, reduced by
 * three, becomes a two-digit folder. The X index and the Y index flipped to count from the bottom
 * are each split into three zero-padded three-digit groups, so each path runs base, zoom, three X
 * groups, three Y groups, then the file ending.
 */
package org.osmdroid.tileprovider.tilesource;

import java.text.DecimalFormat;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class TileCacheTileSource extends OnlineTileSourceBase {



	public TileCacheTileSource(final String aName,
			final ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel,
			int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel,
				aTileSizePixels, aImageFilenameEnding, aBaseUrl);

	}


    @Override
    public String getTileURLString(final MapTile aTile) {

        // Example: at zoom 5 with x = 12 and y = 3, the bound is 32 and the flipped Y is 28. The
        // path after the base is "02/000/000/012/000/000/028" followed by the ending.
        int mapTileUpperBound= 1 << aTile.getZoomLevel();

        DecimalFormat df3= new DecimalFormat("000");
        DecimalFormat df2= new DecimalFormat("00");


        // Y is counted from the bottom of the map
        int myY=mapTileUpperBound - 1 - aTile.getY();

        return getBaseUrl()
                 + df2.format(aTile.getZoomLevel() - 3)
                + "/"
                + df3.format(aTile.getX() / 1000000) + "/"
                + df3.format(aTile.getX() / 1000 % 1000) + "/"
                + df3.format(aTile.getX() % 1000) + "/"
                + df3.format(myY / 1000000) + "/"
                + df3.format(myY / 1000 % 1000) + "/"
                + df3.format(myY % 1000)

                + mImageFilenameEnding;
    }

}
