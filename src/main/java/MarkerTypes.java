/**
 * The plot marker types: outlined and filled circle, square, diamond, triangles and pentagon.
 * The index of a type is its position in the combo box and in the batch commands.
 */
final class MarkerTypes {

	/**
	 * The position in this list is the type index, so typeAt must follow the same order.
	 */
	private static final String[] names = { "Circle", "Square", "Diamond",
			"Triangle Up", "Triangle Down", "Pentagon", "Filled Circle",
			"Filled Square", "Filled Diamond", "Filled Triangle Up",
			"Filled Triangle Down", "Filled Pentagon" };

	private MarkerTypes() {
	}

	/** A combo box listing the marker names, with the first selected. */
	static ValueComboBox createComboBox() {
		return new ValueComboBox(names, null);
	}

	/** The name of marker type i; an index out of range gives the first. */
	static String nameAt(int i) {
		if (i < 0 || i >= names.length) {
			i = 0;
		}
		return names[i];
	}

	/**
	 * The index of the named marker type, ignoring case and surrounding spaces. An unknown name
	 * gives 0, the first type.
	 */
	static int forName(String name) {
		// Leading and trailing spaces are dropped, so " circle " gives 0; a null name throws here.
		String key = name.trim();
		for (int i = 0; i < names.length; i++) {
			if (key.equalsIgnoreCase(names[i])) {
				return i;
			}
		}
		return 0;
	}

	/** A new marker of type i; an index out of range gives the first type. */
	static SymbolShape typeAt(int i) {
		// Case numbers must match the positions in names; adding a type means changing both.
		switch (i) {
		case 1:
			return new MarkerOverlay();
		case 2:
			return new PathOverlay();
		case 3:
			return new GridOverlay();
		case 4:
			return new RegionOverlay();
		case 5:
			return new CurveOverlay();
		case 6:
			return new ShapeFillRenderer();
		case 7:
			return new FilledRegionPainter();
		case 8:
			return new AreaFillRenderer();
		case 9:
			return new FilledSurfacePainter();
		case 10:
			return new FilledAreaPainter();
		case 11:
			return new FilledOutlinePainter();
		case 0:
		default:
			return new ShapeOverlay();
		}
	}
}
