/*
 * Orders strings in a natural German order. Each string is cut into runs of letters and runs of
 * digits, and these runs are compared pair by pair: digits by numeric value, letters with a German
 * collator that ignores case and accents. For example, "Kamera 9" sorts before "Kamera 10" because
 * 9 < 10. If all shared runs match, the string with fewer runs comes first. Any exception makes
 * the pair compare as equal.
 */
package de.dalrenex.tools;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LexiComparator implements Comparator<String> {
	private static LexiComparator instance = null;
	private final Collator collator = Collator.getInstance(Locale.GERMAN);
	
	private LexiComparator(){}
	
	/**
	 * Creates the shared instance on the first call and returns it after that.
	 */
	public static LexiComparator getInstance() {
		if(instance == null){
			instance = new LexiComparator();
		}
		return instance;
	}

	@Override
	public int compare(String lhs, String rhs) {
		int value = 0;
		try {
			final String[] parts_lhs = splitByNumbers(lhs);
			final String[] parts_rhs = splitByNumbers(rhs);
			this.collator.setStrength(Collator.PRIMARY);
			int minLength = Math.min(parts_lhs.length, parts_rhs.length);
			
			for (int i = 0; i < minLength; i++) {
				if (isNumber(parts_lhs[i]) && isNumber(parts_rhs[i])) {
					value = Double.valueOf(parts_lhs[i]).compareTo(Double.valueOf(parts_rhs[i]));
				} else {
					value = this.collator.compare(parts_lhs[i], parts_rhs[i]);	
				}
				if (value != 0) {
					return value;
				}
			}
			
			if(parts_lhs.length != parts_rhs.length){
				value = Integer.valueOf(parts_lhs.length).compareTo(Integer.valueOf(parts_rhs.length));
			}
			
		} catch (Exception e) {
			value = 0;
			e.printStackTrace();
			return value;
		}
		return value;
	}

	private static String[] splitByNumbers(String s) {
		// Spaces, punctuation and any other characters are dropped, so "A-1" and "A 1" give the
		// same runs.
		final Pattern pattern = Pattern.compile("[öÖäÄüÜßA-Za-z]+|\\d+");
		final Matcher matcher = pattern.matcher(s);
		final List<String> parts = new ArrayList<>();
		while (matcher.find()) {
			parts.add(matcher.group());
		}
		return parts.toArray(new String[parts.size()]);
	}

	private static boolean isNumber(String s) {
		boolean numeric = true;
		try {
			Double.parseDouble(s);
		} catch (NumberFormatException e) {
			numeric = false;
		}
		return numeric;
	}
}
