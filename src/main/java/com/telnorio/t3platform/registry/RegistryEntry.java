package com.telnorio.t3platform.registry;

public interface RegistryEntry {

	/**
	 * 객체 캡슐화하여 내부 및 외부 엔진 구분을 용이하게 하기 위함. <br> 
	 * 현재 클래스 자체가 내부 엔진인 경우 true. 그렇지 않을 경우 false
	 * @return (boolean) 현재 엔진이 내부 엔진이면 true, 아니면 false 리턴.
	 */
	boolean isInternal();
	/**
	 * Used as the key in Registry, so two entries with the same name cannot coexist.
	 */
	String getName();

	/**
	 * 엔진 등록 코드를 설정한다. <br>
	 * @param registrationCode
	 */
	void setRegistrationCode(String registrationCode);

	/**
	 * 입력된 등록 코드 문자열이 현재 엔진의 등록 코드와 일치하는 여부를 가진다. <br>
	 * @param registracionCode
	 */
	boolean match(String registracionCode);
	/**
	 * RemoteEntry returns host, port and context path here, in that order.
	 */
	Object[] getRegistrationAttributes();

	/**
	 * 기존의 Entry 에 새로운 Entry 의 내용을 덮어쓴다. <br>
	 * @param newEntry
	 */
	boolean importEntryInformation(RegistryEntry newEntry);

	/**
	 * 현재 객체가 입력 객체와 동일한 타입의 객체인지 여부를 가진다. <br>
	 * @param other
	 */
	boolean isTypeOf(RegistryEntry other);
	
	/**
	 * Matched by exact, case-sensitive name against the "type" string in RegistryEntryOperator.
	 */
	enum EntryType {
		External
	}

}
