package org.wso2.ws.dataservice.ide.data;

/**
 * Connection data of one Excel source: the path or url of the workbook.
 */
public class ExcelConnection implements Cloneable {

	private String excelFilePath = "";

	public ExcelConnection() {
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public String getExcelFilePath() {
		return excelFilePath;
	}

	public void setExcelFilePath(String excelFilePath) {
		this.excelFilePath = excelFilePath;
	}
}
