package net.sf.zalbetec;

import java.util.Collections;
import java.util.Set;

/** Guesses the column names of a field. */
public interface NameGuesser {

	/** The default guess: the field name in lower case. */
	NameGuesser LOWER_CASE = new NameGuesser() {
		public Set<String> guessColumn(String fieldName) {
			return Collections.singleton(fieldName.toLowerCase());
		}
	};

	Set<String> guessColumn(String fieldName);
}
