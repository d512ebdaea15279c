/*
 * Sorts a list of JSONObject in place, ascending by the integer "pos" field, using a recursive
 * quicksort. Because optInt is used, a missing or non-numeric "pos" counts as 0. An empty or
 * single-element list is left as it is.
 */
package net.taltevan.isone.commons;

import java.util.List;

import org.json.JSONObject;

public class QuickSort {

	public static void sort(List<JSONObject> objList) {
		quickSort(objList, 0, objList.size() - 1, objList.size());
	}

	public static List<JSONObject> quickSort(List<JSONObject> objList, int low, int high, int size) {//range(low,high)包括两端
		if (low < high) {
			int pos = partition(objList, low, high, size);//将objList数组进行一分为二
			quickSort(objList, low, pos - 1, size);//对左子表进行递归排序
			quickSort(objList, pos + 1, high, size);//对右子表进行递归排序
		}
		return objList;
	}

	private static int partition(List<JSONObject> objList, int leftIndex, int rightIndex, int size) {

		// The pivot's slot becomes a hole that elements fill alternately from the right and left
		// ends. The pivot lands in the last hole, and that index splits the range for the
		// recursive calls.
		JSONObject obj = objList.get(leftIndex);
		while (leftIndex < rightIndex) {
			while (leftIndex < rightIndex && objList.get(rightIndex).optInt("pos") >= obj.optInt("pos")) {
				rightIndex--;
			}

			if (leftIndex < rightIndex) {
				objList.set(leftIndex++, objList.get(rightIndex));
			}

			while (leftIndex < rightIndex && objList.get(leftIndex).optInt("pos") <= obj.optInt("pos")) {

				leftIndex++;
			}
			if (leftIndex < rightIndex) {
				objList.set(rightIndex, objList.get(leftIndex));
				rightIndex--;
			}
		}
		objList.set(leftIndex, obj);
		return leftIndex;
	}
}
