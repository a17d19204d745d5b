/*
 * Splits a payment result string into its resultStatus, memo and result values.
 */
package com.pelvovik.mobile.bean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  支付宝支付结果, "resultStatus={9000};memo={...};result={...}"
 *
 */
public class PayResult {

	/**
	 * A value ends only at a "}" followed by ";key={" or by the end of input, so braces inside it
	 * survive: in "memo={x}y};result={z}" memo is "x}y".
	 */
	private static Pattern p = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

	private String resultStatus;

	private String memo;

	private String result;

	public PayResult(String rawResult) {
		Matcher m = p.matcher(rawResult);
		// Unknown keys are skipped, and missing keys leave their field null.
		while (m.find()) {
			if (m.group(1).equals("resultStatus")) {
				resultStatus = m.group(2);
			} else if (m.group(1).equals("memo")) {
				memo = m.group(2);
			} else if (m.group(1).equals("result")) {
				result = m.group(2);
			}
		}
	}

	/**
	 * 9000: paid, 8000: waiting for confirmation
	 */
	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}

	public String getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
	}
}
