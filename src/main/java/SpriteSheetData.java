import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sheet data comes from one classpath resource that is read whole once and then scanned for
 * 0xff-prefixed tag bytes; each parse method locates its own section independently, so the
 * sections can be parsed in any order.
 */
public final class SpriteSheetData {
	// Sheet-file tag markers used to locate the data sections inside the raw resource
	private static final byte TAG_HEADER = 1;
	private static final byte TAG_NAMES = 2;
	private static final byte TAG_FRAMES = 3;
	private static final byte TAG_GROUPS = 7;
	private static final byte TAG_RECTS = 11;
	private static final byte TAG_SIZE = 12;

	// Public type identifiers
	public static final byte KIND_PLAIN = 1;
	public static final byte KIND_ALT = 2;
	public static final byte KIND_FLAG = 3;
	public static final byte KIND_LONG = 4;
	public static final byte KIND_TRY = 5;

	public MenuIcon[] names;
	public ItemRecord[] frames;
	public CellEntry[][] groups;
	public Rect[][] rects;
	/** raw data of sheet */
	private byte[] rawData;
	/** width of a cell in the sheets */
	public int cellWidth;
	/** height of a cell in the sheets */
	public int cellHeight;
	/** number of columns */
	public int columns;
	/** number of rows */
	public int rows;
	/** optional extra bytes from the tag 12 section */
	public byte[] extraBytes;
	private String path;
	String basePath;

	/**
	 * Clearing rawData here makes the next parse call reread from the new path instead of scanning
	 * bytes from the previous sheet.
	 */
	public void setPath(String value) {
		path = value;
		basePath = GraphicsUtil.getParentPath(value);
		rawData = null;
	}

	/**
	 * Read all binary data in resource
	 *
	 * @param path path of resource in jar file
	 * @return byte array of data in resource
	 */
	private byte[] readResource(String path) {
		byte[] ret = null;
		try {
			InputStream input = getClass().getResourceAsStream(path);
			// available() may report 0 for resource streams, so a non-positive size falls back to
			// reading in 256-byte chunks until end of stream.
			int size = input.available();
			if (size <= 0) {
				ByteArrayOutputStream output = new ByteArrayOutputStream(256);
				byte[] buffer = new byte[256];
				int read;
				while ((read = input.read(buffer)) != -1) {
					output.write(buffer, 0, read);
				}
				ret = output.toByteArray();
			} else {
				ret = new byte[size];
				// A single read may return fewer bytes than requested, so the array is read in full.
				new DataInputStream(input).readFully(ret);
			}
			input.close();
			input = null;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the index of the tag byte that follows a 0xff marker, or -1 if there is none.
	 */
	private int findMarker(int marker) {
		// Returns the index of the tag byte itself, so section data starts at the returned index
		// plus one; a tag value that also appears after an 0xff inside earlier data is matched
		// there first.
		int ret = -1;
		// 2-byte buffer holding the previous two bytes while scanning
		byte[] buff = new byte[2];
		// how many bytes have been buffered so far (caps at 2)
		int seen = 0;
		// walk every byte of the blob until a 0xff/marker pair is found
		for (int i = 0; rawData != null && i < rawData.length; i++) {
			byte current = rawData[i];
			// shift the two-byte window along as new bytes arrive
			if (seen <= 1) {
				buff[seen] = current;
				seen++;
			} else {
				// window full: drop the oldest byte and append the fresh one
				buff[0] = buff[1];
				buff[1] = current;
			}
			// Byte is signed in Java, so the 0xff marker compares as -1.
			if (buff[0] == -1 && buff[1] == marker) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	/**
	 * Read header part
	 * tag = 1
	 * <p/>
	 * extraTag = 12
	 */
	public boolean parseHeader() {
		boolean ret = false;
		if (path != null) {
			try {
				// read entire file to memory if not yet read
				if (rawData == null) {
					rawData = readResource(path);
				}
				// Both markers are found before either section is read; a missing section leaves
				// the matching fields unchanged instead of failing.
				int indexTag = findMarker(TAG_HEADER); // offset of header tag in file
				int indexExtraTag = findMarker(TAG_SIZE);
				InputStream input = null;
				DataInputStream data = null;
				// header = width(2) + height(2) + column(1) + row(1)
				if (indexTag > -1) {
					input = new ByteArrayInputStream(rawData, indexTag + 1,
							rawData.length - indexTag - 1);
					data = new DataInputStream(input);
					cellWidth = data.readShort();
					cellHeight = data.readShort();
					// readByte is signed, so column or row counts above 127 come out negative.
					columns = data.readByte();
					rows = data.readByte();
					data.close();
					input.close();
					input = null;
					data = null;
				}
				if (indexExtraTag > -1) {
					input = new ByteArrayInputStream(rawData, indexExtraTag + 1,
							rawData.length - indexExtraTag - 1);
					data = new DataInputStream(input);
					// Masking with 0xff gives a length of 0 to 255, for example a stored byte 0xC8
					// gives 200 rather than -56.
					int len = data.readByte() & 0xff;
					if (len > 0) {
						extraBytes = new byte[len];
						for (int i = 0; i < len; i++) {
							extraBytes[i] = data.readByte();
						}
					}
					data.close();
					input.close();
					input = null;
					data = null;
				}
				// True means only that no IOException occurred; a missing header still returns
				// true.
				ret = true;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Parse image names (tag 2). Names are made absolute under the base path
	 * and ".ps" names are mapped to ".png".
	 */
	public boolean parseNames() {
		boolean ret = false;
		if (path != null) {
			try {
				if (rawData == null) {
					rawData = readResource(path);
				}
				int indexPos = findMarker(TAG_NAMES);
				InputStream input = null;
				DataInputStream data = null;
				if (indexPos > -1) {
					input = new ByteArrayInputStream(rawData, indexPos + 1,
							rawData.length - indexPos - 1);
					data = new DataInputStream(input);
					// When len is 0, names stays as it was, and the loop does not run.
					int len = data.readByte() & 0xff;
					if (len > 0) {
						names = new MenuIcon[len];
					}
					for (int i = 0; i < len; i++) {
						names[i] = new MenuIcon();
						names[i].slot = data.readByte();
						names[i].path = data.readUTF();
						// A path beginning with "/" keeps it, otherwise one is added, so "a.ps"
						// under base "/img" becomes "/img/a.png"; an empty path throws here.
						if (!names[i].path.substring(0, 1).equals("/")) {
							names[i].path = "/" + names[i].path;
						}
						names[i].path = basePath + names[i].path;
						// Everything from the first ".ps" on is replaced, so "x.ps.bak" also
						// becomes "x.png".
						int indexEnd = names[i].path.indexOf(".ps");
						if (indexEnd != -1) {
							names[i].path = names[i].path.substring(0, indexEnd) + ".png";
						}
					}
					data.close();
					input.close();
					input = null;
					data = null;
				}
				ret = true;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

	// Frames section (tag 3): four shorts and four bytes per entry
	public boolean parseFrames() {
		boolean ret = false;
		if (path != null) {
			try {
				if (rawData == null) {
					rawData = readResource(path);
				}
				int indexPos = findMarker(TAG_FRAMES);
				InputStream input = null;
				DataInputStream data = null;
				if (indexPos > -1) {
					input = new ByteArrayInputStream(rawData, indexPos + 1,
							rawData.length - indexPos - 1);
					data = new DataInputStream(input);
					int len = data.readByte() & 0xff;
					if (len > 0) {
						frames = new ItemRecord[len];
					}
					for (int i = 0; i < len; i++) {
						frames[i] = new ItemRecord();
						// Only the low 8 bits of the first short are kept, for example 0x0123
						// gives 0x23.
						frames[i].imageSlot = (short) (data.readShort() & 0xff);
						frames[i].cell = data.readShort();
						frames[i].offsetX = data.readShort();
						frames[i].offsetY = data.readShort();
						frames[i].rarity = data.readByte();
						frames[i].kind = data.readByte();
						frames[i].categoryCode = data.readByte();
						frames[i].flags = data.readByte();
					}
					data.close();
					input.close();
					input = null;
					data = null;
				}
				ret = true;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Parse all groups
	 */
	public boolean parseGroups() {
		boolean result = false;
		if (path == null) { // guard against missing source path
			return false;
		}
		try {
			if (rawData == null) {
				rawData = readResource(path);
			}
			// start offset of the GROUPS section inside the raw blob
			int groupsStart = findMarker(TAG_GROUPS);
			if (groupsStart > -1) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(rawData,
						groupsStart + 1, rawData.length - groupsStart - 1);
				DataInputStream input = new DataInputStream(inputStream);
				int totalGroups = (input.readByte() & 255);
				// Unlike names and frames, groups is replaced even when the count is 0, leaving an
				// empty array.
				groups = new CellEntry[totalGroups][];
				for (int i = 0; i < totalGroups; i++) {
					// Per-group count is a signed short; a negative value makes the array
					// allocation throw.
					int c = input.readShort();
					groups[i] = new CellEntry[c];
					for (int a = 0; a < c; a++) {
						groups[i][a] = new CellEntry();
						groups[i][a].kind = input.readByte();
						groups[i][a].flags = input.readByte();
						groups[i][a].frameIndex = (short) (input.readByte() & 255);
					}
				}
				input.close();
				inputStream.close();
				inputStream = null;
				input = null;
			}
			result = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Parse rectangles (tag 11)
	 */
	public boolean parseRects() {
		boolean ret = false;
		if (path != null) {
			try {
				if (rawData == null) {
					rawData = readResource(path);
				}
				int indexPos = findMarker(TAG_RECTS);
				InputStream input = null;
				DataInputStream data = null;
				if (indexPos > -1) {
					input = new ByteArrayInputStream(rawData, indexPos + 1,
							rawData.length - indexPos - 1);
					data = new DataInputStream(input);
					int length = data.readByte() & 0xff;
					rects = new Rect[length][];
					for (int i = 0; i < length; i++)
					{
						int sublen = data.readShort();
						rects[i] = new Rect[sublen];
						for (int j = 0; j < sublen; j++)
						{
							rects[i][j] = new Rect();
							rects[i][j].x = data.readShort();
							rects[i][j].y = data.readShort();
							rects[i][j].w = data.readShort();
							rects[i][j].h = data.readShort();
							// Each rect record ends with one more byte that is read and dropped to
							// stay aligned with the next record.
							data.readByte();
						}
					}
					data.close();
					input.close();
					input = null;
					data = null;
				}
				ret = true;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Load data.
	 *
	 * @return always true
	 */
	public boolean load() {
		// Parse results are not checked, so load returns true even when the resource is missing.
		parseHeader();
		parseNames();
		parseFrames();
		parseGroups();
		parseRects();
		return true;
	}
}
