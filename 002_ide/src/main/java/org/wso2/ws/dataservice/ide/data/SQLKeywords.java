package org.wso2.ws.dataservice.ide.data;

import java.util.Arrays;
import java.util.HashSet;

/**
 * SQL words and the characters that separate words, for the SQL editor's colouring and content
 * assist.
 */
public class SQLKeywords {

	/**
	 * '.' separates a table name from its column, so column completion finds the table before it.
	 */
	private static final String SEPARATORS = " \t\r\n,.;()=<>+-*/";

	private static final HashSet KEYWORDS = new HashSet(Arrays.asList(new String[] {
			"ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY", "CALL", "CASE",
			"CREATE", "CROSS", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "END", "EXISTS",
			"FROM", "FULL", "GROUP", "HAVING", "IN", "INNER", "INSERT", "INTO", "IS", "JOIN",
			"LEFT", "LIKE", "LIMIT", "NOT", "NULL", "OFFSET", "ON", "OR", "ORDER", "OUTER",
			"RIGHT", "SELECT", "SET", "TABLE", "THEN", "UNION", "UPDATE", "VALUES", "WHEN",
			"WHERE" }));

	/**
	 * @param oneChar a one-character string
	 * @return true for white space, ',', '.', ';', parentheses and operators.
	 */
	public static boolean isSeparator(String oneChar) {
		return oneChar.length() == 1 && SEPARATORS.indexOf(oneChar) != -1;
	}

	/**
	 * Compared ignoring case, so "select" and "SELECT" are both keywords.
	 */
	public static boolean isKeyword(String word) {
		return KEYWORDS.contains(word.toUpperCase());
	}
}
