package mellevex.dicom;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a DICOM Part-10 file: the 128-byte preamble, "DICM", the file meta information (group
 * 0002, explicit VR little endian), then the data set in the transfer syntax that the meta
 * information names, implicit or explicit VR little endian. Sequences and items may have
 * defined or undefined lengths; encapsulated pixel data is skipped.
 */
public class DicomParser {

	private static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";
	/** the transfer syntaxes not read: explicit VR big endian, deflated explicit VR little endian */
	private static final List<String> UNREAD_SYNTAXES = Arrays.asList("1.2.840.10008.1.2.2", "1.2.840.10008.1.2.1.99");
	/** the VRs whose length has 4 bytes in explicit VR (after 2 reserved bytes) */
	private static final List<String> LONG_VRS = Arrays.asList("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
	private static final List<String> BULK_VRS = Arrays.asList("OB", "OD", "OF", "OL", "OV", "OW", "SV", "UV");
	private static final long UNDEFINED = 0xFFFFFFFFL;
	private static final int ITEM = 0xFFFEE000, ITEM_END = 0xFFFEE00D, SEQUENCE_END = 0xFFFEE0DD;

	private final byte[] m_bytes;
	private DicomItem m_dataset;

	/**
	 * @throws IOException when the file cannot be read
	 */
	public DicomParser(String path) throws IOException {
		m_bytes = Files.readAllBytes(Paths.get(path));
	}

	/**
	 * @return false when the file is no DICOM Part-10 file, is cut short or has another transfer
	 *         syntax
	 */
	public boolean parse() {
		try {
			ByteBuffer b = ByteBuffer.wrap(m_bytes).order(ByteOrder.LITTLE_ENDIAN);
			if (m_bytes.length < 132 || !"DICM".equals(new String(m_bytes, 128, 4, StandardCharsets.US_ASCII))) {
				return false;
			}
			b.position(132);
			DicomItem meta = new DicomItem();
			while (b.remaining() >= 4 && b.getShort(b.position()) == 0x0002) {
				readElement(b, true, meta);
			}
			String syntax = meta.getElementValue(0x0002, 0x0010);
			if (syntax == null || UNREAD_SYNTAXES.contains(syntax)) {
				return false;
			}
			m_dataset = new DicomItem();
			readItem(b, b.limit(), !IMPLICIT_VR_LITTLE_ENDIAN.equals(syntax), m_dataset);
			return true;
		} catch (RuntimeException e) { // cut short, or a length beyond the file
			m_dataset = null;
			return false;
		}
	}

	/**
	 * @return the data set that parse() read (without the file meta information), or null
	 */
	public DicomItem getDataset() {
		return m_dataset;
	}

	/**
	 * Reads the elements up to end, or up to the end of an item of undefined length.
	 */
	private void readItem(ByteBuffer b, int end, boolean explicit, DicomItem item) {
		while (b.position() < end) {
			if (tag(b, b.position()) == ITEM_END) {
				b.position(b.position() + 8);
				return;
			}
			readElement(b, explicit, item);
		}
	}

	private void readElement(ByteBuffer b, boolean explicit, DicomItem item) {
		int tag = tag(b, b.position());
		b.position(b.position() + 4);
		String vr = "UN";
		long length;
		if (explicit) {
			vr = new String(new byte[] { b.get(), b.get() }, StandardCharsets.US_ASCII);
			if (LONG_VRS.contains(vr)) {
				b.getShort();
				length = b.getInt() & UNDEFINED;
			} else {
				length = b.getShort() & 0xFFFF;
			}
		} else {
			length = b.getInt() & UNDEFINED;
		}
		// In implicit VR (and in UN) a sequence shows by its undefined length or its first item.
		boolean sequence = "SQ".equals(vr) || "UN".equals(vr) && (length == UNDEFINED || length >= 8 && tag(b, b.position()) == ITEM);
		if (sequence) {
			DicomSequence seq = new DicomSequence(tag);
			int end = length == UNDEFINED ? b.limit() : b.position() + (int) length;
			while (b.position() < end) {
				int itemTag = tag(b, b.position());
				b.position(b.position() + 4);
				long itemLength = b.getInt() & UNDEFINED;
				if (itemTag == SEQUENCE_END) {
					break;
				}
				DicomItem it = new DicomItem();
				readItem(b, itemLength == UNDEFINED ? b.limit() : b.position() + (int) itemLength, "SQ".equals(vr) && explicit, it);
				seq.getItems().add(it);
			}
			item.add(seq);
		} else if (length == UNDEFINED) {
			// encapsulated pixel data: fragments up to the sequence delimiter
			while (tag(b, b.position()) != SEQUENCE_END) {
				b.position(b.position() + 8 + b.getInt(b.position() + 4));
			}
			b.position(b.position() + 8);
		} else {
			byte[] value = new byte[(int) length];
			b.get(value);
			item.add(new DicomElement(tag, vr, decode(vr, value)));
		}
	}

	/**
	 * @return the tag at the position, (group &lt;&lt; 16) | element
	 */
	private static int tag(ByteBuffer b, int position) {
		return (b.getShort(position) & 0xFFFF) << 16 | (b.getShort(position + 2) & 0xFFFF);
	}

	/**
	 * @return the value as text: numbers of a binary VR separated by '\', null for bulk data
	 */
	private static String decode(String vr, byte[] value) {
		ByteBuffer b = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
		StringBuilder sb = new StringBuilder();
		while (b.hasRemaining()) {
			switch (vr) {
			case "US": sb.append(b.getShort() & 0xFFFF); break;
			case "SS": sb.append(b.getShort()); break;
			case "UL": sb.append(b.getInt() & UNDEFINED); break;
			case "SL": sb.append(b.getInt()); break;
			case "FL": sb.append(b.getFloat()); break;
			case "FD": sb.append(b.getDouble()); break;
			case "AT": sb.append(String.format("%04X,%04X", b.getShort(), b.getShort())); break;
			default:
				if (BULK_VRS.contains(vr)) {
					return null;
				}
				String text = new String(value, StandardCharsets.ISO_8859_1);
				// padding: trailing spaces and NULs; leading spaces count only in the long texts
				return "LT".equals(vr) || "ST".equals(vr) || "UT".equals(vr) ? text.replaceAll("[ \\x00]+$", "") : text.trim();
			}
			sb.append('\\');
		}
		return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
	}
}
