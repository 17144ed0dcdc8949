package com.example.entity;

/**
 * One row of the device lists: the device's address and name, the model text, the status text
 * (connectable or not) and whether it is a newly found device (1) or a saved one (0).
 */
public class DevicesListEntity {
	private String address;
	private String name;
	private String model;
	private String status;
	private int isNew;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getIsNew() {
		return isNew;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}
}
