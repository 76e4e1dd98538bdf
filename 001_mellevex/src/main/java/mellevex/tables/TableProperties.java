package mellevex.tables;

/**
 * The look of a table: the images of its controls by their names (SortAscending, SortDescending,
 * Filter), as the page's getImage script takes them, with their sizes.
 */
public class TableProperties {

	private static final String[][] IMAGES = { { "SortAscending", "sortup", "12", "12" }, { "SortDescending", "sortdown", "12", "12" },
			{ "Filter", "filter", "14", "14" } };

	private static String[] image(String name) {
		for (String[] image : IMAGES) {
			if (image[0].equals(name)) {
				return image;
			}
		}
		return null;
	}

	/**
	 * @return the image's name for getImage, null when there is no image of that name
	 */
	public String getImage(String name) {
		String[] image = image(name);
		return image == null ? null : image[1];
	}

	/**
	 * @return the image's width, 0 for none
	 */
	public int getImageWidth(String name) {
		String[] image = image(name);
		return image == null ? 0 : Integer.parseInt(image[2]);
	}

	public int getImageHeight(String name) {
		String[] image = image(name);
		return image == null ? 0 : Integer.parseInt(image[3]);
	}
}
