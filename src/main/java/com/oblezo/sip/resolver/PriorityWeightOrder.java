/*
 * Orders locations by ascending priority, and within each group of equal priority in a random
 * order biased by weight. order copies and sorts the input, then walks the groups with
 * getSamePrioritySubList. A group whose weights are all zero is shuffled; otherwise it is sorted
 * by weight and drawn from with randomizeByWeight. Groups are appended to the result in priority
 * order.
 */
package com.oblezo.sip.resolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class PriorityWeightOrder 
{
	/**
	 * Shared source for the weighted draw; Collections.shuffle uses its own.
	 */
	static Random random = new Random();
	static Comparator compPriority = new Comparator<Location>()
	{
		@Override
		public int compare(Location o1, Location o2)
		{
			return o1.getPriority() - o2.getPriority();
		}
	};
	
	static Comparator weightPriority = new Comparator<Location>()
	{
		@Override
		public int compare(Location o1, Location o2) 
		{
			return o1.getWeight() - o2.getWeight();
		}
	};
	
	//return sub-list with same priority
	static List<Location> getSamePrioritySubList(List<Location> list, int offset)
	{
		List<Location> subList = new ArrayList<Location>();
		int priority = -1;

		// Relies on the list being sorted by priority: it stops at the first entry whose priority
		// differs from the one at offset, and it returns an empty list once offset reaches the
		// end.
		for (int i = offset; i < list.size(); ++i) {
			Location location = list.get(i);
			if (subList.isEmpty()) {
				priority = location.getPriority();
				subList.add(location);
			}
			else {
				if (priority != location.getPriority())
					return subList;
				subList.add(location);
			}
		}
		
		return subList;
	}
	
	static List<Location> randomizeByWeight(List<Location> srcList)
	{
		List<Location> dstList = new ArrayList<Location>();

		// Each pass draws one entry and removes it from srcList, so the list passed in ends up
		// empty; order passes a fresh group list.
		while (!srcList.isEmpty()) {
			int found = -1;
			int len = srcList.size();
			if (len == 1) {
				found = 0;
			}
			else {
				int sum = 0;
				int[] runningSums = new int[len];
				for (int i = 0; i < len; ++i) {
					Location location = srcList.get(i);
					sum += location.getWeight();
					runningSums[i] = sum;
				}
				// Example with weights sorted as 0, 10, 30: the running sums are 0, 10 and 40, and
				// rand falls in 0..40. rand 0 picks the zero-weight entry, 1..10 the second entry
				// and 11..40 the third, so an entry of weight 0 sorted first wins only on rand 0.
				int rand = random.nextInt(sum + 1);
				for (int i = 0; i < len; ++i) {
					if (runningSums[i] >= rand) {
						found = i;
						break;
					}
				}
				// Cannot fail, because the last running sum equals sum and rand never exceeds it.
				assert found != -1;
			}
			dstList.add(srcList.remove(found));
		}

		return dstList;
	}

	//all weights == 0
	static boolean onlyZeroWeight(List<Location> list)
	{
		boolean result = true;
		for (Location location : list) {
			if (location.getWeight() != 0) {
				result = false;
				break;
			}
		}

		return result;
	}

	public static List<Location> order(List<Location> srcList)
    {
    	// Works on a copy so the caller's list keeps its order; the sort is stable, so entries of
    	// equal priority keep input order until randomized.
    	List<Location> list = new ArrayList<Location>(srcList.size());
    	list.addAll(srcList);
        Collections.sort(list, compPriority);

        List<Location> result = new ArrayList<Location>(list.size());
        
        int offset = 0;
        
        while (true) {
	        List<Location> subList = getSamePrioritySubList(list, offset);
			if (subList.isEmpty())
				break;
			offset += subList.size();
			// A group with a single entry needs no randomizing.
			if (subList.size() != 1) {
				if (onlyZeroWeight(subList))
					Collections.shuffle(subList);
				else {
					Collections.sort(subList, weightPriority);
					subList = randomizeByWeight(subList);
				}
			}
			result.addAll(subList);
		}
    	
    	return result;
    }
}
