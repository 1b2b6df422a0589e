package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.Configurable2;

import java.util.Map;

public interface WorkerInterface extends Configurable2 {
	
	/**
	 * The workers shown fill the given map and return it, so results reach later steps through
	 * that map.
	 */
	public Map<String, Object> work(Map<String, Object> workParams);
	
	/**
	 * 작업의 결과로 리턴된 메세지를 조사한다.
	 * @return
	 */
	public String getResultMessage();
	
	/**
	 * 작업의 성공여부를 나타내는 코드를 조사한다.
	 * @return
	 */
	public String getResultCode();
	
	/**
	 * 마지막 작업의 결과가 성공인지 여부를 조사한다.
	 * TODO 이름이 애매함
	 * @return
	 */
	public boolean isServiceSucceed();
	
	/**
	 * 이 메세드를 호출하면 모든 작업이 종료되는지 여부를 반환한다.
	 * 1회성으로 처리할 worker가 아닌 반복적으로 처리되어야 하는 경우 false를 반환한다.
	 * @return
	 */
	public boolean isServiceComplete();

	/**
	 * 작업이 실패하더라도 작업을 수행하도록 변경한다  
	 */
	public boolean workOnFail();
}
