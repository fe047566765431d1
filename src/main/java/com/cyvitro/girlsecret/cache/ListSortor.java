/*
 * Comparators for ordering cache rows during the purge and for ordering request parameter pairs by
 * name.
 */
package com.cyvitro.girlsecret.cache;

import java.util.Comparator;

import org.apache.http.NameValuePair;

public class ListSortor {
	static class CacheAccessSortor implements Comparator<CacheInfo> {
		// 按照降序排序
		@Override
		public int compare(CacheInfo info1, CacheInfo info2) {
			long ret = info1.accessTime - info2.accessTime;
			// Comparing by sign avoids casting the long difference to int, which could flip the
			// sign for large gaps.
			return ret < 0 ? 1 : (ret > 0 ? -1 : 0);
		}
	}

	static class CacheExpiredSortor implements Comparator<CacheInfo> {
		// 按照升序排序
		@Override
		public int compare(CacheInfo info1, CacheInfo info2) {
			// Expiry time is updateTime plus expires, so a row updated at 1000 with expires 500
			// (1500) sorts before one updated at 1200 with 400 (1600).
			long expired1 = info1.updateTime + info1.expires;
			long expired2 = info2.updateTime + info2.expires;
			long ret = expired1 - expired2;
			return ret > 0 ? 1 : (expired1 == expired2 ? 0 : -1);
		}
	}

	/**
	 * Compares names only and ignores values, so pairs with equal names compare as 0. Any
	 * orderStyle other than -1 sorts ascending.
	 */
	static class PostListSortor implements Comparator<NameValuePair> {
		// -1表示降序，1表示升序，默认为0，即升序
		private int orderStyle;

		@Override
		public int compare(NameValuePair param1, NameValuePair param2) {
			int num = param1.getName().compareTo(param2.getName());
			if (orderStyle == -1) {
				num = -num;
			}
			return num;
		}

		PostListSortor(int orderStyle) {
			this.orderStyle = orderStyle;
		}
	}
}
