package mellevex.util;

/**
 * The hover help of a table's rows (TableDescriptor.setHoverHelp). No table sets one yet.
 */
public class HoverTable {
}
