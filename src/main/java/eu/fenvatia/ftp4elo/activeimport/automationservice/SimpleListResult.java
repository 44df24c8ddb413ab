/*
 * Holds the JSON answer of a registered server function. fromJson fills it through Gson, and
 * callers read the code, the listed result entries and the exception text.
 */
package eu.fenvatia.ftp4elo.activeimport.automationservice;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON answer of a registered server function that lists objects:
 * {"code":"OK","result":[{"objid":123}, "456"],"exceptionText":""}.
 */
public class SimpleListResult {

	private ResponseCode code;
	/**
	 * Stays an empty list when the JSON has no "result" member, because Gson runs the no-argument
	 * constructor first.
	 */
	private List<Object> result = new ArrayList<Object>();
	private String exceptionText;

	public static SimpleListResult fromJson(String json) {
		return new Gson().fromJson(json, SimpleListResult.class);
	}

	public ResponseCode getCode() {
		return code;
	}

	public List<?> getResult() {
		return result;
	}

	public String getExceptionText() {
		return exceptionText;
	}
}
