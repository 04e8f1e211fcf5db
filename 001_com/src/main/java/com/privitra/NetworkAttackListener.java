package com.privitra;

public interface NetworkAttackListener {

	/**
	 * Called whenever an attack has been detected.
	 * @param srcMac source MAC address
	 * @param destMac destination MAC address
	 * @param srcIp source IP address
	 * @param destIp destination IP address
	 */
	void onAttack(String srcMac, String destMac, String srcIp, String destIp);

}
