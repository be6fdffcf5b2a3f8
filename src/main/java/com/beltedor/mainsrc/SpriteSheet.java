/*
 * Loads a sprite sheet from a stream and serves frame images from one decoded bitmap. When
 * palettes are present, that bitmap comes from a PNG re-decoded per palette after its PLTE chunk
 * is rewritten. Frame sizes and positions sit in two interleaved short arrays indexed by frame*2.
 * splitFrames cuts every frame of every palette into separate bitmaps and drops the raw data,
 * after which draw reads the frames array instead of the sheet.
 */
package com.beltedor.mainsrc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;

public final class SpriteSheet {
	public Bitmap bitmap;
	private short frameCount;
	private short paletteEntries;
	private short[] sourceRects; // width, height of each frame
	private short[] destRects; // x, y of each frame in the sheet
	private byte paletteCount;
	private int currentPalette;
	private boolean loaded;
	private boolean hasPalettes;
	private Bitmap[] frames;
	private byte[] pixelData;
	private Bitmap[] paletteBitmaps;
	private byte[] pngData;
	private static int[] crcTable;

	public static SpriteSheet readFrom(DataInputStream dataInputStream) {
		try {
			SpriteSheet spriteSheet = new SpriteSheet();

			// A leading 0 byte means the stream carries its own size and position tables;
			// otherwise they must come later through copyPalette.
			spriteSheet.hasPalettes = dataInputStream.readByte() == 0;
			spriteSheet.frameCount = dataInputStream.readShort();
			if (spriteSheet.hasPalettes) {
				spriteSheet.sourceRects = new short[spriteSheet.frameCount << 1];
				for (int i = 0; i < spriteSheet.frameCount; i++) {
					spriteSheet.sourceRects[i << 1] = dataInputStream.readShort();
					spriteSheet.sourceRects[(i << 1) + 1] = dataInputStream.readShort();
				}

				spriteSheet.destRects = new short[spriteSheet.frameCount << 1];
				for (int i = 0; i < spriteSheet.frameCount; i++) {
					spriteSheet.destRects[i << 1] = dataInputStream.readShort();
					spriteSheet.destRects[(i << 1) + 1] = dataInputStream.readShort();
				}
			}

			spriteSheet.paletteCount = dataInputStream.readByte();
			spriteSheet.paletteBitmaps = new Bitmap[spriteSheet.paletteCount];
			spriteSheet.paletteEntries = dataInputStream.readShort();

			int size;
			byte[] buffer;
			// Paletted data is paletteCount palettes of paletteEntries bytes followed by a
			// length-prefixed PNG. currentPalette starts at -1 so that setPalette(0) is not
			// skipped as unchanged.
			if (spriteSheet.paletteEntries > 0) {
				spriteSheet.pixelData = new byte[spriteSheet.paletteCount * spriteSheet.paletteEntries];
				dataInputStream.readFully(spriteSheet.pixelData);

				spriteSheet.pngData = new byte[dataInputStream.readInt()];
				dataInputStream.readFully(spriteSheet.pngData);

				spriteSheet.frames = new Bitmap[spriteSheet.frameCount * spriteSheet.paletteCount];

				spriteSheet.currentPalette = -1;
				spriteSheet.setPalette(0);
			} else {
				size = dataInputStream.readInt();
				buffer = new byte[size];

				dataInputStream.readFully(buffer);
				spriteSheet.bitmap = EngineUtils.copyBitmap(BitmapFactory.decodeByteArray(buffer, 0, size));
			}

			return spriteSheet;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Writes the selected palette into the PNG's PLTE chunk and recomputes the chunk CRC.
	private static void patchPngChunk(byte[] pngData, byte[] pixelData, int offset, int chunkSize) {
		// Scanning starts after the 8-byte PNG signature and jumps len + 12 bytes per chunk
		// (length, type, data, CRC); pngData must hold a PLTE chunk for the loop to end.
		int ix = 8;
		while (true) {
			int len = ((pngData[ix] & 0xFF) << 24) + ((pngData[ix + 1] & 0xFF) << 16) + ((pngData[ix + 2] & 0xFF) << 8) + (pngData[ix + 3] & 0xFF);

			if (pngData[ix + 4] == 80 && pngData[ix + 5] == 76 && pngData[ix + 6] == 84 && pngData[ix + 7] == 69) {
				// Copies len bytes from offset*chunkSize, so paletteEntries must equal the PLTE
				// length; with 48 entries, palette 2 starts at byte 96.
				System.arraycopy(pixelData, offset * chunkSize, pngData, ix + 4 + 4, len);
				ix += 4;

				int i = 0;
				// Once ix points at the type field, the CRC covers the 4 type bytes plus len data
				// bytes and is stored big-endian right after them.
				int crcOffset = ix + len + 4;
				int crc = 255;

				if (crcTable == null) {
					crcTable = new int[256];
					// The CRC-32 table for reflected polynomial 0xEDB88320 is built once and
					// shared by all sheets.
					for (crc = 0; crc < 256; crc++) {
						int entry = crc;
						for (int j = 0; j < 8; j++) {
							if ((entry & 0x1) == 1) {
								entry = 0xedb88320 ^ (entry >>> 1);
							} else {
								entry = entry >>> 1;
							}
						}
						crcTable[crc] = entry;
					}
				}

				crc = 0xFFFFFFFF;
				for (i = ix; i < crcOffset; i++) {
					int index = (crc ^ pngData[i]) & 0x000000ff;
					crc = (crc >>> 8) ^ crcTable[index];
				}

				crc = crc ^ 0xFFFFFFFF;
				pngData[crcOffset] = (byte) ((crc & 0xff000000) >> 24);
				pngData[crcOffset + 1] = (byte) ((crc & 0xff0000) >> 16);
				pngData[crcOffset + 2] = (byte) ((crc & 0xff00) >> 8);
				pngData[crcOffset + 3] = (byte) (crc & 0xff);

				return;
			}

			ix += len + 8 + 4;
		}
	}

	private void setPalette(int paletteIndex) {
		if (this.paletteEntries > 0 && paletteIndex != this.currentPalette) {
			if (paletteIndex < 0 || paletteIndex >= this.paletteCount) {
				throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
			}
			if (paletteIndex != this.currentPalette) {
				this.currentPalette = paletteIndex;
				this.bitmap = null;
				// Before splitFrames each palette is decoded once and cached, and later switches
				// get a copy. After splitFrames, bitmap stays null so that draw uses the frames
				// array.
				if (!this.loaded) {
					Bitmap bitmap = this.paletteBitmaps[this.currentPalette];

					if (bitmap == null) {
						patchPngChunk(this.pngData, this.pixelData, this.currentPalette, this.paletteEntries);
						this.bitmap = EngineUtils.copyBitmap(BitmapFactory.decodeByteArray(this.pngData, 0, this.pngData.length));
						paletteBitmaps[currentPalette] = this.bitmap;

						boolean paletteSet = true;
						for (int i = 0; i < this.paletteCount; i++) {
							if (paletteSet && this.paletteBitmaps[i] == null) {
								paletteSet = false;
								break;
							}
						}

						// raw data is no longer needed once every palette is decoded
						if (paletteSet) {
							this.pixelData = null;
							this.pngData = null;
						}
					} else {
						this.bitmap = EngineUtils.copyBitmap(bitmap);
					}
				}
			}
		}
	}

	public final int getSourceX(int index) {
		return this.sourceRects[index << 1];
	}

	public final void copyPalette(SpriteSheet other, int paletteIndex) {
		if (!this.hasPalettes) {
			this.sourceRects = other.sourceRects;
			this.destRects = other.destRects;
			this.setPalette(paletteIndex);
		}
	}

	/**
	 * With bitmap null, the pre-cut frame sits at frameCount*currentPalette + frameIndex, so 10
	 * frames, palette 1 and frame 4 give entry 14.
	 */
	public final void draw(Graphics g, int frameIndex, int x, int y, int flip) {
		short sourceX = this.sourceRects[frameIndex << 1];
		short sourceY = this.sourceRects[(frameIndex << 1) + 1];

		if (this.bitmap == null) {
			Game.drawRegion(g, this.frames[this.frameCount * this.currentPalette + frameIndex], 0, 0, sourceX, sourceY, x, y, flip);
		} else {
			short destU = this.destRects[frameIndex << 1];
			short destV = this.destRects[(frameIndex << 1) + 1];
			Game.drawRegion(g, this.bitmap, destU, destV, sourceX, sourceY, x, y, flip);
		}
	}

	/**
	 * Needs a paletted sheet, since frames is allocated only then. Frames are stored palette by
	 * palette to match draw's indexing, and the -1 reset forces setPalette(0) to record palette 0.
	 */
	public final Bitmap[] splitFrames() {
		int k = 0;
		for (int i = 0; i < this.paletteCount; i++) {
			setPalette(i);
			for (int j = 0; j < this.frameCount; j++) {
				short srcX = this.destRects[j << 1];
				short srcY = this.destRects[(j << 1) + 1];
				short w = this.sourceRects[j << 1];
				short h = this.sourceRects[(j << 1) + 1];

				this.frames[k++] = EngineUtils.copyBitmap(Bitmap.createBitmap(this.bitmap, srcX, srcY, w, h));
			}
		}
		this.loaded = true;

		this.destRects = null;
		this.pixelData = null;
		this.pngData = null;
		this.paletteBitmaps = null;
		this.bitmap = null;

		this.currentPalette = -1;
		setPalette(0);

		return this.frames;
	}

	public final int getSourceY(int index) {
		return this.sourceRects[(index << 1) + 1];
	}

	public final void release() {
		this.sourceRects = null;
		this.destRects = null;
		this.pixelData = null;
		this.pngData = null;
		this.paletteBitmaps = null;
		this.frames = null;
		this.pixelData = null;
		this.pngData = null;
		this.bitmap = null;
		this.frames = null;
	}

	// Rethrows any throwable unchecked.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
