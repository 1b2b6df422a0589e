/*
 * Reuses TC1MinusWorker's flow but swaps the table operation for intersect, so master rows are
 * kept only when a secondary row matches. createWorker is overridden so the factory produces this
 * subclass.
 */
package com.telnorio.t3simpleserver.worker;

public class TC1IntersectWorker extends TC1MinusWorker{
	// minus와 동일하나 util에서만 분기.

	@Override
	protected TC1MergenceUtil.TC1 workUtil(TC1MergenceUtil.TC1 masterTC1, TC1MergenceUtil.TC1 secondTC1, String[] masterKeyColumns, String[] secondaryKeyColumns) {
		return TC1MergenceUtil.intersect(masterTC1, secondTC1, masterKeyColumns, secondaryKeyColumns);
	}
	
	/* (non-Javadoc)
	 * @see com.telnorio.t3series.service.WorkerFactory#createWorker()
	 */
	public WorkerInterface createWorker() {
		return new TC1IntersectWorker();
	}

}
