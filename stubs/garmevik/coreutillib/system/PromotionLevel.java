package garmevik.coreutillib.system;

/**
 * Stand-in for the core library's promotion level: the current level is read from the system
 * property garmevik.promotionlevel on each call (unset: ontw).
 */
public enum PromotionLevel {
	ontw, test, syst, prod;

	public static final String PROPERTY = "garmevik.promotionlevel";

	public static PromotionLevel getCurrent() {
		PromotionLevel level = from(System.getProperty(PROPERTY));
		return level != null ? level : ontw;
	}

	public static boolean is(PromotionLevel level) {
		return getCurrent() == level;
	}

	/**
	 * @return the level with this name, or null
	 */
	public static PromotionLevel from(String name) {
		for (PromotionLevel level : values()) {
			if (level.name().equalsIgnoreCase(name)) {
				return level;
			}
		}
		return null;
	}
}
