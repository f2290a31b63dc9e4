/*
 * Stand-in for the Nokia UI API's DirectGraphics, which the phone's firmware supplies.
 * Fills polygons in an ARGB colour, blending its alpha through MIDP 2's drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Only fillPolygon is given here, and as a class; in the Nokia UI API DirectGraphics is an
 * interface with more methods, such as drawImage and fillTriangle.
 */
public class DirectGraphics {
	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			left = Math.min(left, xPoints[xOffset + i]);
			right = Math.max(right, xPoints[xOffset + i]);
			top = Math.min(top, yPoints[yOffset + i]);
			bottom = Math.max(bottom, yPoints[yOffset + i]);
		}
		int w = right - left, h = bottom - top;
		if (w <= 0 || h <= 0) return;
		int[] rgb = new int[w * h];
		// even-odd rule, sampled at pixel centres
		for (int y = 0; y < h; y++) {
			double cy = top + y + 0.5;
			for (int x = 0; x < w; x++) {
				double cx = left + x + 0.5;
				boolean inside = false;
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
					int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
					int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
					if ((yi > cy) != (yj > cy) && cx < xj + (cy - yj) * (xi - xj) / (yi - yj)) inside = !inside;
				}
				if (inside) rgb[y * w + x] = argbColor;
			}
		}
		g.drawRGB(rgb, 0, w, left, top, w, h, true);
	}
}
