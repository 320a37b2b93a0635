/*
 * Holds one patient's name, number, an id stored as radomId and a sex flag. All four are set once
 * in the constructor and read only through getters, and toString prints every field for logging.
 */
package com.bellevan.info;

/**
 * 患者相关信息
 */
public class PatientInfo {
	private String patientName = null;
	private String patientNumber = null;
	private String radomId = null;
	/**
	 * True means male; the constructor always overwrites this default.
	 */
	private boolean isMale = true;
	
	
	
	public PatientInfo(String patientName, String patientNumber,
			String radomId, boolean isMale) {
		super();
		this.patientName = patientName;
		this.patientNumber = patientNumber;
		this.radomId = radomId;
		this.isMale = isMale;
	}
	public String getPatientName() {
		return patientName;
	}
	public String getPatientNumber() {
		return patientNumber;
	}
	public String getRadomId() {
		return radomId;
	}
	public boolean isMale() {
		return isMale;
	}
	@Override
	public String toString() {
		return "PatientInfo [patientName=" + patientName + ", patientNumber="
				+ patientNumber + ", radomId=" + radomId + ", isMale="
				+ isMale + "]";
	}
}
