/*
 * Non-instantiable helper that measures the gap between two full timestamps in whole minutes.
 */
package com.selmelia.base.wpcf.util;

import java.util.Date;

public class DateUtils {

	private DateUtils() {
	}

	/**
	 * @return 两个时间相差的整分钟数（first - second）
	 */
	public static int compareHourAndMinute(Date first, Date second) {
		// Division truncates toward zero, so 90 s apart gives 1 and -90 s gives -1; the date part
		// counts too.
		return (int) ((first.getTime() - second.getTime()) / 60000);
	}
}
