package com.calretro.epvweb.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens the example compiled by the build (target/www/viewer/Viewer.html) in headless Chromium and
 * reads its screenshot. The post-projection maps projected (x, y) in 0..1 to pixel
 * (512x, 256(1-y)); see ViewerExample for what each 128x128 cell holds.
 */
class ViewerExampleTest
{
	@TempDir
	static Path s_dir;
	static BufferedImage s_shot;

	@BeforeAll
	static void shoot() throws Exception
	{
		File png = s_dir.resolve("shot.png").toFile();
		Process p = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
			"--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
			"--user-data-dir=" + s_dir.resolve("profile"), "--hide-scrollbars", "--window-size=512,256",
			"--virtual-time-budget=5000", "--screenshot=" + png,
			Paths.get("target/www/viewer/Viewer.html").toAbsolutePath().toUri().toString())
			.redirectErrorStream(true).redirectOutput(s_dir.resolve("chromium.log").toFile()).start();
		assertEquals(0, p.waitFor());
		s_shot = ImageIO.read(png);
	}

	static int[] rgb(int x, int y)
	{
		int c = s_shot.getRGB(x, y);
		return new int[] {(c >> 16) & 255, (c >> 8) & 255, c & 255};
	}

	static void assertColour(int x, int y, int tolerance, int... expected)
	{
		int[] got = rgb(x, y);
		for(int i=0;i<3;i++)
			assertTrue(Math.abs(got[i] - expected[i]) <= tolerance,
				"pixel " + x + "," + y + ": expected " + java.util.Arrays.toString(expected) + ", got " + java.util.Arrays.toString(got));
	}

	@Test
	void overlayDrawsWherePostProjectionPutsIt()
	{
		// ClearScreen fills what nothing else covers
		assertColour(500, 245, 1, 0, 0, 128);
		// The vertical line at projected x 0.8125 is at pixel 416, the horizontal one at y 0.25 at 192
		assertTrue(rgb(416, 160)[0] > 100 || rgb(415, 160)[0] > 100);
		assertTrue(rgb(440, 192)[0] > 100 || rgb(440, 191)[0] > 100);
		assertColour(405, 160, 1, 0, 0, 128);
		// The rectangle 0.875..0.9375 x 0.3125..0.4375 covers pixels 448..480 x 144..176
		assertColour(464, 160, 1, 0, 255, 0);
		assertColour(440, 160, 1, 0, 0, 128);
		// The text is anchored bottom-left at 0.83, 0.1, pixel 425, 230: white above and right of it only
		int right = 0, other = 0;
		for(int y=212;y<240;y++)
			for(int x=398;x<460;x++)
				if(rgb(x, y)[1] > 128) { if(x >= 424 && y <= 231) right++; else other++; }
		assertTrue(right > 20, "text pixels: " + right);
		assertEquals(0, other);
	}

	@Test
	void imagesAreWindowedRawAndFromBase64()
	{
		// Columns 0..2 hold 1, 2 and 3 bytes per voxel; the top row is raw data, the bottom base64
		for(int bottom=127;bottom<256;bottom+=128)
		{
			for(int col=0;col<2;col++)
			{
				// The ramps are black below the window, white above it and mid grey at its centre
				assertColour(col*128 + 16, bottom - 64, 0, 0, 0, 0);
				assertColour(col*128 + 112, bottom - 64, 0, 255, 255, 255);
				assertColour(col*128 + 64, bottom - 64, 16, 128, 128, 128);
			}
			// 3 bytes: red 2u, green 2r (row r up from the bottom), blue 255-2u
			assertColour(256 + 16, bottom - 100, 8, 32, 199, 222);
			assertColour(256 + 112, bottom - 20, 8, 223, 40, 31);
		}
	}

	@Test
	void thumbnailStandsInForBlocksNotDownloaded()
	{
		// The downloaded left block (a ramp) over the thumbnail, whose value 160 shows where the
		// right block is missing
		assertArrayEquals(new int[] {0, 0, 0}, rgb(392, 64));
		assertArrayEquals(new int[] {255, 255, 255}, rgb(440, 64));
		assertColour(480, 64, 1, 191, 191, 191);
	}
}
