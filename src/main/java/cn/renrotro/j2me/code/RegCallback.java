package cn.renrotro.j2me.code;

// What a registration reports to the register screen
public interface RegCallback {

	void waitAndProceed(RegResult result);

	void onSuccess(RegResult result);

	void onFailure(RegResult result);
}
