package com.beltavio.android.backend.views;

import com.beltavio.android.backend.views.layers.Layer;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper comparator for specifying draw orders of layers
 *
 */
public class LayerOrderComparator implements Comparator {
	private int maxOrder = 0;
	private Map<Layer, Integer> orders = new HashMap<>();

	protected LayerOrderComparator() {}

	/**
	 * Compares two given objects pairwise
	 *
	 * @param a First object
	 * @param b Second object
	 * @return Negative, zero or positive depending on whether the order of the first object is
	 * lower than, equal to or greater than the order of the second one.
	 */
	@Override
	public int compare(Object a, Object b){
		return compareLayers((Layer) a, (Layer) b);
	}

	public int getMaxOrder(){
		return maxOrder;
	}

	public void reset(){
		maxOrder = 0;
		orders.clear();
	}

	public int getOrder(Layer key){
		// Layers without an assigned order report 0 here, but compareLayers sorts them after all
		// ordered layers.
		return orders.containsKey(key) ? orders.get(key) : 0;
	}

	public void setOrder(Layer key, int val){
		// maxOrder only grows; lowering or removing an order does not reduce it until reset.
		if(maxOrder < val){ maxOrder = val; }
		orders.put(key, val);
	}

	public int compareLayers(Layer left, Layer right){
		Integer o0 = orders.get(left);
		Integer o1 = orders.get(right);
		// Unordered layers get maxOrder + 1, so they sort last and compare equal to each other.
		o0 = o0 == null ? getMaxOrder() +1 : o0;
		o1 = o1 == null ? getMaxOrder() +1 : o1;
		// signum reduces the difference to -1, 0 or 1.
		return (int)Math.signum(o0 - o1);
	}
}
