/*
 * Turns a packed sprite resource into one MIDP Image per frame and palette, then draws frames
 * clipped to a 128x96 area. load reads frame metadata from one resource and image bytes from a
 * second resource. For each frame and palette row it calls buildFrame, which assembles PNG bytes
 * from a shared header, a palette block and nibble-packed pixels. It then frees the raw bytes, so
 * buildFrame only works while load is running. draw picks the image from a frameInfo byte offset
 * and animIndex, and handles anchor offsets and mirroring.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet
{

	final void load( int resourceId, int imageOffset )
	{
		byte data[] = GameCanvas.readResource( resourceId );
		int index = 0;
		// The frame count is little-endian: bytes 3, 1 give 3 + 256 = 259.
		frameCount = ( data[ index++ ] & 0xFF ) + ( ( data[ index++ ] & 0xFF ) * 256 );
		// Each 6-byte record holds width, height, two signed anchor offsets, and a 16-bit running
		// offset made from the summed widths.
		frameInfo = new byte[ frameCount * 6 ];
		int dataOffset = 0;
		for ( int i = 0; i < frameCount * 6; i += 6 )
		{
			frameInfo[ i + 0 ] = ( byte ) ( data[ index++ ] & 0xFF );
			frameInfo[ i + 1 ] = ( byte ) ( data[ index++ ] & 0xFF );
			frameInfo[ i + 2 ] = data[ index++ ];
			frameInfo[ i + 3 ] = data[ index++ ];
			frameInfo[ i + 4 ] = ( byte ) ( ( dataOffset & 0xFF00 ) >> 8 );
			frameInfo[ i + 5 ] = ( byte ) ( dataOffset & 0xFF );
			dataOffset += frameInfo[ i + 0 ];
		}
		int animGroupCount = data[ index++ ] & 0xFF;
		frameGroups = new short[ animGroupCount * 2 ];
		int animCount = data[ index++ ] & 0xFF;
		frameTable = new byte[ animCount * 4 ];
		int frameIndex = 0;
		try
		{
			for ( int i = 0; i < animGroupCount; i++ )
			{
				frameGroups[ i * 2 + 0 ] = ( short ) ( data[ index++ ] & 0xFF );
				frameGroups[ i * 2 + 1 ] = ( short ) frameIndex;
				for ( int j = 0; j < frameGroups[ i * 2 + 0 ]; j++ )
				{
					frameTable[ frameIndex * 4 + 0 ] = ( byte ) ( data[ index ] & 0xFF );
					frameTable[ frameIndex * 4 + 1 ] = ( byte ) ( data[ index + 2 ] & 0xFF );
					frameTable[ frameIndex * 4 + 2 ] = ( byte ) ( data[ index + 3 ] & 0xFF );
					frameTable[ frameIndex * 4 + 3 ] = ( byte ) ( data[ index + 4 ] & 0xFF );
					index += 5;
					// Byte 1 is turned into (value + 5) / 6, rounding up, so 13 becomes 3.
					frameTable[ frameIndex * 4 + 1 ] = ( byte ) ( ( ( frameTable[ frameIndex * 4 + 1 ] & 0xFF ) + 5 ) / 6 );
					frameIndex++;
				}
			}
		}
		catch ( Exception e )
		{
			System.out.println( "error anim" );
		}
		// The image resource sits imageOffset ids after the metadata resource.
		rawData = GameCanvas.readResource( resourceId + imageOffset );
		// A big-endian 32-bit length at bytes 33–36 sets the size of each palette block.
		paletteLength = ( ( rawData[ 33 ] & 0xFF ) << 24 | ( rawData[ 34 ] & 0xFF ) << 16 | ( rawData[ 35 ] & 0xFF ) << 8 | rawData[ 36 ] & 0xFF );
		int paletteCount = rawData[ paletteLength + 58 ];
		// Frame data starts after the base header (paletteLength + 58), a one-byte palette count and
		// that many palette blocks of paletteLength + 4 bytes each.
		dataOffset = paletteLength + 58 + ( paletteCount * ( paletteLength + 4 ) ) + 1;
		frameOffsets = new int[ frameCount ];
		int readOffset = dataOffset;
		// Each frame record is 12 bytes followed by width+1 times height nibbles, padded to whole
		// bytes. Width 4, height 3 gives 15 nibbles, padded to 16, so 8 + 12 = 20 bytes.
		for ( int j = 0; j < frameCount; j++ )
		{
			frameOffsets[ j ] = readOffset;
			int frameWidth = frameInfo[ j * 6 + 0 ] & 0xFF;
			int frameHeight = frameInfo[ j * 6 + 1 ] & 0xFF;
			int dataSize = 0;
			dataSize = ( frameWidth + 1 ) * frameHeight;
			if ( ( dataSize & 1 ) != 0 )
			{
				dataSize++;
			}
			readOffset += ( dataSize >> 1 ) + 12;
		}
		kind = resourceId;
		boolean chapterPalettes = false;
		boolean carnagePalette = false;
		if ( GameCanvas.resourcePath == "/SPAD" )
		{
			chapterPalettes = true;
			images = new Image[ frameCount * 4 ];
		}
		else if ( GameCanvas.resourcePath == "/XIII" || GameCanvas.resourcePath == "/jones" )
		{
			carnagePalette = true;
			images = new Image[ frameCount ];
		}
		else
		{
			// Frames are laid out palette by palette. With paletteCount 2 and frameCount 10 there
			// are 30 images, and k = 10 and k = 20 move on to palette rows 1 and 2.
			images = new Image[ ( paletteCount + 1 ) * frameCount ];
		}
		int paletteRow = 0;
		for ( int k = 0; k < images.length; k++ )
		{
			if ( chapterPalettes )
			{
				if ( k < frameCount )
				{
					// The palette set comes from a table indexed by chapter, one column per block
					// of frameCount images.
					paletteRow = GameCanvas.soldierPalettes[ GameCanvas.chapter - 1 ][ 0 ];
				}
				else if ( k >= frameCount && k < frameCount * 2 )
				{
					paletteRow = GameCanvas.soldierPalettes[ GameCanvas.chapter - 1 ][ 1 ];
				}
				else if ( k >= frameCount * 2 && k < frameCount * 3 )
				{
					paletteRow = GameCanvas.soldierPalettes[ GameCanvas.chapter - 1 ][ 2 ];
				}
				else
				{
					paletteRow = GameCanvas.soldierPalettes[ GameCanvas.chapter - 1 ][ 3 ];
				}
			}
			else if ( carnagePalette )
			{
				// Every image uses one row, chosen by the first cheat flag.
				if ( GameCanvas.cheatFlags[ 0 ] )
				{
					paletteRow = 1;
				}
				else
				{
					paletteRow = 0;
				}
			}
			else if ( k == frameCount * ( paletteRow + 1 ) )
			{
				paletteRow++;
			}
			byte png[] = buildFrame( k % frameCount, paletteRow );
			if ( png != null )
			{
				try
				{
					// A frame whose bytes fail to decode keeps a null slot, and draw skips it.
					images[ k ] = Image.createImage( png, 0, png.length );
				}
				catch ( Exception e )
				{
				}
			}
		}
		// Once these are cleared, buildFrame returns null, so images cannot be rebuilt after load.
		rawData = null;
		frameOffsets = null;
	}

	// Assembles a standalone PNG for one frame, using the shared header and the selected palette
	final private byte[] buildFrame( int frameIndex, int paletteRow )
	{
		// Returns null outside load, or for a zero-sized frame.
		if ( rawData == null )
		{
			return null;
		}
		if ( frameOffsets == null )
		{
			return null;
		}
		int frameWidth = frameInfo[ frameIndex * 6 + 0 ] & 0xFF;
		int frameHeight = frameInfo[ frameIndex * 6 + 1 ] & 0xFF;
		if ( frameWidth <= 0 || frameHeight <= 0 )
		{
			return null;
		}
		// Each row carries one extra byte beyond the width.
		int frameDataSize = ( frameWidth + 1 ) * frameHeight;
		int frameChunkLength = 11 + frameDataSize;
		int headerSize = paletteLength + 58;
		int dataOffset = frameOffsets[ frameIndex ];
		// The buffer holds the header, then the data chunk (11 bytes plus the data), then two
		// 12-byte tails.
		byte png[] = new byte[ headerSize + ( 11 + frameDataSize ) + 12 + 12 ];
		try
		{
			// Row 0 keeps the palette already in the copied header.
			if ( paletteRow != 0 )
			{
				System.arraycopy( rawData, 0, png, 0, 41 );
				// A non-zero paletteRow swaps in palette block paletteRow - 1 after the first 41
				// header bytes.
				System.arraycopy( rawData, headerSize + 1 + ( paletteRow - 1 ) * ( paletteLength + 4 ), png, 41, paletteLength + 4 );
				System.arraycopy( rawData, 41 + paletteLength + 4, png, 41 + paletteLength + 4, 13 );
			}
			else
			{
				System.arraycopy( rawData, 0, png, 0, headerSize );
			}
			// Width and height are written as big-endian 32-bit fields, and only their low bytes
			// can be non-zero.
			png[ 16 ] = 0;
			png[ 17 ] = 0;
			png[ 18 ] = 0;
			png[ 19 ] = ( byte ) frameWidth;
			png[ 20 ] = 0;
			png[ 21 ] = 0;
			png[ 22 ] = 0;
			png[ 23 ] = ( byte ) frameHeight;
			// The first 4 bytes of the frame record are copied into the header at 29–32.
			png[ 29 ] = rawData[ dataOffset + 0 ];
			png[ 30 ] = rawData[ dataOffset + 1 ];
			png[ 31 ] = rawData[ dataOffset + 2 ];
			png[ 32 ] = rawData[ dataOffset + 3 ];
			png[ headerSize + 0 ] = ( byte ) ( ( frameChunkLength & 0xFF000000 ) >> 24 );
			png[ headerSize + 1 ] = ( byte ) ( ( frameChunkLength & 0xFF0000 ) >> 16 );
			png[ headerSize + 2 ] = ( byte ) ( ( frameChunkLength & 0xFF00 ) >> 8 );
			png[ headerSize + 3 ] = ( byte ) ( frameChunkLength & 0xFF );
			System.arraycopy( idatHeader, 0, png, headerSize + 4, 7 );
			// The stored length goes in little-endian, followed by its one's complement.
			png[ headerSize + 11 ] = ( byte ) ( frameDataSize & 0xFF );
			png[ headerSize + 12 ] = ( byte ) ( ( frameDataSize & 0xFF00 ) >> 8 );
			png[ headerSize + 13 ] = ( byte ) ( ~frameDataSize & 0xFF );
			png[ headerSize + 14 ] = ( byte ) ( ( ~frameDataSize & 0xFF00 ) >> 8 );

			if ( ( frameDataSize & 1 ) != 0 )
			{
				frameDataSize++;
			}
			int packedDataSize = frameDataSize >> 1;
			int dataPtr = dataOffset + 12;
			int pngPos = headerSize + 15;
			int dataSize;
			for ( dataSize = packedDataSize + dataPtr; dataPtr < dataSize; dataPtr++ )
			{
				// Each packed byte expands into two output bytes, high nibble first. An odd count
				// writes one nibble too many, and the copy below then overwrites it.
				png[ pngPos++ ] = ( byte ) ( ( rawData[ dataPtr ] & 0xF0 ) >> 4 );
				png[ pngPos++ ] = ( byte ) ( rawData[ dataPtr ] & 0xF );
			}
			// The record's bytes 4–11 go right after the expanded data.
			System.arraycopy( rawData, dataOffset + 4, png, headerSize + frameChunkLength + 8 - 4, 8 );
			System.arraycopy( iendChunk, 0, png, headerSize + frameChunkLength + 12, 12 );
		}
		catch ( Exception e )
		{
		}
		// If a copy throws, the partly filled buffer is still returned.
		return png;
	}

	/**
	 * frame is a byte offset into frameInfo, so frame 12 is the third frame, image index 12 / 6 =
	 * 2.
	 */
	final void draw( Graphics graphics, int frame, int x, int y, int anchor )
	{
		if ( images == null )
		{
			return;
		}
		int width = frameInfo[ frame + 0 ] & 0xFF;
		int height = frameInfo[ frame + 1 ] & 0xFF;
		if ( width <= 0 || height <= 0 )
		{
			return;
		}
		// Bit 15 skips the anchor offsets. When bit 24 mirrors the frame, the horizontal offset is
		// measured from the right edge instead.
		if ( ( anchor & 1 << 15 ) == 0 )
		{
			x -= ( anchor & ( 1 << 24 ) ) != 0 ? width - frameInfo[ frame + 2 ] : frameInfo[ frame + 2 ];
			y -= frameInfo[ frame + 3 ];
		}
		if ( x + width < graphics.getClipX() || y + height < graphics.getClipY() || x >= graphics.getClipX() + graphics.getClipWidth() || y >= graphics.getClipY() + 96 )
		{
			return;
		}
		// The clip is narrowed to the frame and trimmed at the 128-pixel right edge.
		graphics.setClip( x, y, ( x + width >= 128 ? width - ( x + width - 128 ) : width ), ( y + height >= 96 ? height + ( y + height - 96 ) : height ) );
		Image image = null;
		if ( images != null )
		{
			if ( kind == 21 )
			{
				// Kind 21 maps animIndex through a per-chapter table to pick its palette row.
				image = images[ frame / 6 + frameCount * GameCanvas.soldierPaletteRows[ GameCanvas.chapter - 1 ][ animIndex ] ];
			}
			else if ( kind != GameCanvas.SPRITE_JONES && kind != GameCanvas.SPRITE_XIII )
			{
				image = images[ frame / 6 + frameCount * animIndex ];
			}
			else
			{
				image = images[ frame / 6 ];
			}
		}
		if ( image == null )
		{
			graphics.setClip( 0, 0, 128, 96 );
			return;
		}
		// Bit 24 mirrors horizontally and bit 25 flips vertically. Both together give a 180-degree
		// rotation.
		if ( ( anchor & 1 << 24 ) == 0 )
		{
			if ( ( anchor & 1 << 25 ) == 0 )
			{
				graphics.drawRegion( image, 0, 0, width, height, Sprite.TRANS_NONE, x, y, 0 );
			}
			else
			{
				graphics.drawRegion( image, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, 0 );
			}
		}
		else if ( ( anchor & 1 << 25 ) == 0 )
		{
			graphics.drawRegion( image, 0, 0, width, height, Sprite.TRANS_MIRROR, x, y, 0 );
		}
		else
		{
			graphics.drawRegion( image, 0, 0, width, height, Sprite.TRANS_ROT180, x, y, 0 );
		}
		// The full-screen clip is restored so later drawing is not confined to this frame.
		graphics.setClip( 0, 0, 128, 96 );
	}

	SpriteSheet( int type )
	{
		kind = type;
	}

	static SpriteSheet getInstance( int kind )
	{
		// Only kinds 0–21 index the shared table, and any other value gives null.
		if ( kind >= 0 && kind < 22 )
		{
			return instances[ kind ];
		}
		return null;
	}

	Image images[];
	int frameCount;
	byte frameInfo[];
	int frameOffsets[];
	static SpriteSheet instances[];
	int kind;
	short frameGroups[];
	byte frameTable[];
	/**
	 * Chooses which palette block of images draw uses.
	 */
	int animIndex;
	byte rawData[];
	int paletteLength;
	static byte idatHeader[] =
	{ 73, 68, 65, 84, 120, -100, 1
	};
	static byte iendChunk[] =
	{ 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
	};
}
