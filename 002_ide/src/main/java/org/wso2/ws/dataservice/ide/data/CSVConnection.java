package org.wso2.ws.dataservice.ide.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Connection data of one CSV source. The strings are never null. The column headers are kept in
 * the order of the file's header row; the user ranks some of them (1, 2, ...) to give the order of
 * the columns the source offers. They are saved as csv_columns, the ranked headers in ranking
 * order, and csv_columnordinal, the 1-based position of each of them in the header row. For
 * example, headers "id,name,city" with city ranked 1 and id ranked 2 give "city,id" and "3,1".
 */
public class CSVConnection implements Cloneable {

	private String datasourcePath = "";
	private String columnSeparator = ",";
	private String startingRow = "1";
	private String maxRowCount = "-1";
	private String hasHeader = "FALSE";

	private ArrayList columnHeaders = new ArrayList();
	/**
	 * Header name to ranking (Integer). Rankings outlive removeAllColumnHeaders, so headers read
	 * again from the file keep the ranking they had under the same name.
	 */
	private HashMap columnHeaderRankings = new HashMap();

	private String columns = "";
	private String columnOrdinal = "";

	public CSVConnection() {
	}

	/**
	 * The headers and rankings are copied too, so changes to the copy leave this one as it was.
	 */
	public Object clone() {
		try {
			CSVConnection copy = (CSVConnection) super.clone();
			copy.columnHeaders = new ArrayList(columnHeaders);
			copy.columnHeaderRankings = new HashMap(columnHeaderRankings);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Rebuilds the headers and rankings from saved csv_columns and csv_columnordinal values: each
	 * column goes to its position in the header list (positions not named stay ""), ranked in the
	 * order the columns are listed. Entries without a number for their position are skipped.
	 */
	public void setColumnHeaderOrdinals(String columns, String ordinals) {
		this.columns = columns;
		this.columnOrdinal = ordinals;
		columnHeaders.clear();
		columnHeaderRankings.clear();

		String[] names = columns.split(",");
		String[] positions = ordinals.split(",");
		int ranking = 1;
		for (int i = 0; i < names.length && i < positions.length; i++) {
			int position;
			try {
				position = Integer.parseInt(positions[i].trim());
			} catch (NumberFormatException e) {
				continue;
			}
			if (position < 1) {
				continue;
			}
			while (columnHeaders.size() < position) {
				columnHeaders.add("");
			}
			columnHeaders.set(position - 1, names[i].trim());
			columnHeaderRankings.put(names[i].trim(), Integer.valueOf(ranking++));
		}
	}

	public List getColumnHeaders() {
		return columnHeaders;
	}

	public void removeAllColumnHeaders() {
		columnHeaders.clear();
	}

	public void addColumnHeader(String header) {
		columnHeaders.add(header);
	}

	/**
	 * @return the ranking of the header, or -1 when it is not ranked.
	 */
	public int getColumnHeaderRanking(String header) {
		Integer ranking = (Integer) columnHeaderRankings.get(header);
		if (ranking == null) {
			return -1;
		}
		return ranking.intValue();
	}

	public void setColumnHeaderRanking(String header, int ranking) {
		columnHeaderRankings.put(header, Integer.valueOf(ranking));
	}

	/**
	 * One more than the highest ranking among the current headers.
	 */
	public int getNextColumnOrderNumber() {
		int highest = 0;
		for (Iterator iterator = columnHeaders.iterator(); iterator.hasNext();) {
			highest = Math.max(highest, getColumnHeaderRanking((String) iterator.next()));
		}
		return highest + 1;
	}

	/**
	 * Unranks the header and moves every later ranking one place up, so that ranks 1, 2, 3 with
	 * 2 removed become 1, 2.
	 */
	public void removeColumnHeaderRanking(String header) {
		int removed = getColumnHeaderRanking(header);
		if (removed == -1) {
			return;
		}
		columnHeaderRankings.remove(header);
		for (Iterator iterator = columnHeaderRankings.keySet().iterator(); iterator.hasNext();) {
			Object key = iterator.next();
			int ranking = ((Integer) columnHeaderRankings.get(key)).intValue();
			if (ranking > removed) {
				columnHeaderRankings.put(key, Integer.valueOf(ranking - 1));
			}
		}
	}

	/**
	 * Computes getColumns and getColumnOrdinal from the ranked current headers.
	 */
	public void computeCommaSeparatedRankedColumnHeaderList() {
		StringBuffer columnList = new StringBuffer();
		StringBuffer ordinalList = new StringBuffer();
		int highest = getNextColumnOrderNumber() - 1;
		for (int ranking = 1; ranking <= highest; ranking++) {
			for (int i = 0; i < columnHeaders.size(); i++) {
				String header = (String) columnHeaders.get(i);
				if (getColumnHeaderRanking(header) == ranking) {
					if (columnList.length() > 0) {
						columnList.append(",");
						ordinalList.append(",");
					}
					columnList.append(header);
					ordinalList.append(i + 1);
				}
			}
		}
		columns = columnList.toString();
		columnOrdinal = ordinalList.toString();
	}

	public String getColumns() {
		return columns;
	}

	public String getColumnOrdinal() {
		return columnOrdinal;
	}

	/**
	 * True when there are no headers, or when the current headers are ranked 1 to n without a gap
	 * or a repeat, with n at least 1.
	 */
	public boolean isColumnHeadersSpecifiedCorrectly() {
		if (columnHeaders.isEmpty()) {
			return true;
		}
		int highest = getNextColumnOrderNumber() - 1;
		for (int ranking = 1; ranking <= highest; ranking++) {
			int count = 0;
			for (Iterator iterator = columnHeaders.iterator(); iterator.hasNext();) {
				if (getColumnHeaderRanking((String) iterator.next()) == ranking) {
					count++;
				}
			}
			if (count != 1) {
				return false;
			}
		}
		return highest >= 1;
	}

	public String getDatasourcePath() {
		return datasourcePath;
	}

	public void setDatasourcePath(String datasourcePath) {
		this.datasourcePath = datasourcePath;
	}

	public String getColumnSeparator() {
		return columnSeparator;
	}

	public void setColumnSeparator(String columnSeparator) {
		this.columnSeparator = columnSeparator;
	}

	public String getStartingRow() {
		return startingRow;
	}

	public void setStartingRow(String startingRow) {
		this.startingRow = startingRow;
	}

	public String getMaxRowCount() {
		return maxRowCount;
	}

	public void setMaxRowCount(String maxRowCount) {
		this.maxRowCount = maxRowCount;
	}

	/**
	 * "TRUE" or "FALSE".
	 */
	public String getHasHeader() {
		return hasHeader;
	}

	public void setHasHeader(String hasHeader) {
		this.hasHeader = hasHeader;
	}
}
