/*
 * Supplies fixed built-in values for the IConstant settings; SdkLoader installs it first and keeps
 * it whenever the matching class from the jar cannot replace it.
 */
package com.valrelia.android;

import com.valrelia.android.dynamic.IConstant;

public class DefaultConstant implements IConstant{

	@Override
	public boolean isGoogleSDK() {
		return true;
	}

	@Override
	public String getTYPE() {
		return "1";
	}

	@Override
	public String getPLATFORM() {		
		return "3";
	}

	@Override
	public String getVersion() {
		return "v0.1";
	}

	@Override
	public String getSDK_Version() {
		return "2.0.1";
	}

	@Override
	public String getSDK_NAME() {
		return "ValreLia";
	}

}
