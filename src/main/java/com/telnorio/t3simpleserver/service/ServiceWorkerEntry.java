/*
 * Serves as the sort key for a service's worker and result-provider maps, ordering entries by step
 * and then by index.
 */
package com.telnorio.t3simpleserver.service;

public class ServiceWorkerEntry implements Comparable<ServiceWorkerEntry>{

	private final String workerId;
	private final int step;
	private final int index;
	
	/**
	 * The index defaults to 0, so two entries built with this constructor at the same step compare
	 * as equal.
	 */
	public ServiceWorkerEntry(String id, int step) {
		this(id, step, 0);
	}
	
	public ServiceWorkerEntry(String id, int step, int index) {
		this.workerId = id;
		this.step = step;
		this.index = index;
	}
	
	public String getWorkerId() {
		return workerId;
	}
	
	public int getStep() {
		return step;
	}
	
	public String toString() {
		return "[" + step + "] [" + index + "] " + workerId;
	}
	
	/**
	 * Orders by step, then by index, and ignores workerId. In a SortedMap, two entries with the
	 * same step and index but different workers therefore count as one key, and the later put
	 * replaces the earlier. Example: (a,1,0) sorts before (b,1,2), which sorts before (c,2,0).
	 */
	@Override
	public int compareTo(ServiceWorkerEntry o) {
		if (step < o.step) return -1;
		if (step > o.step) return 1;
		if (index < o.index) return -1;
		if (index > o.index) return 1;
		return 0;
	}

	/**
	 * Both hashCode and equals use all three fields, unlike compareTo.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + index;
		result = prime * result + ((workerId == null) ? 0 : workerId.hashCode());
		result = prime * result + step;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServiceWorkerEntry other = (ServiceWorkerEntry) obj;
		if (index != other.index)
			return false;
		if (workerId == null) {
			if (other.workerId != null)
				return false;
		} else if (!workerId.equals(other.workerId))
			return false;
		if (step != other.step)
			return false;
		return true;
	}
}
