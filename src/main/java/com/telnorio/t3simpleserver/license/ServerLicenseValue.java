/*
 * Supplies the fixed values a license is checked against: server id, product and version, each
 * wrapped as an IntersectionLicenseItem. Product and version are set at construction; serverId
 * stays null until setServerId is called.
 */
package com.telnorio.t3simpleserver.license;

import com.telnorio.t3series.license.ExpectedValueAbstract;
import com.telnorio.t3series.license.IntersectionLicenseItem;
import com.telnorio.t3series.license.LicenseItem;

import java.util.List;
import java.util.Vector;

public class ServerLicenseValue extends ExpectedValueAbstract {
	private String serverId;
	private final String product;
	private final String version;
	
	public ServerLicenseValue(String product, String version) {
		this.product = product;
		this.version = version;
	}
	
	/**
	 * Builds a new list on each call, in the order ServerId, Product, Version.
	 */
	public List<LicenseItem> getFixedLicenseItemValues() {
		Vector<LicenseItem> licenseValues = new Vector<LicenseItem>();
		
		licenseValues.add(new IntersectionLicenseItem("ServerId", serverId));
		licenseValues.add(new IntersectionLicenseItem("Product", product));
		licenseValues.add(new IntersectionLicenseItem("Version", version));
		
		return licenseValues;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
}
