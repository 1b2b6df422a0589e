package com.telnorio.t3simpleserver.worker;

/**
 * The implementations shown return a new instance on every call.
 */
@FunctionalInterface
public interface WorkerFactoryInterface {
	
	/**
	 * 현재의 workerfactory로부터 새로운 worker instance를 만들어 리턴한다.
	 * 이 함수를 통해 만들어낸 새로운 worker개체는 configure를 호출할 수 있어 초기화가 가능하다.
	 * @return
	 */
	public WorkerInterface createWorker();

}
