/*
 * Does the host application's part: creates the plug-in and runs the call that the first argument
 * names, with the other arguments in that method's own order, and prints what it returns.
 */
import java.util.Arrays;

import com.jalvavik.aancheckcapacityplugin.AANCapacityQueryMgr;

public class CheckCapacity {

	public static void main(String[] args) throws Exception {
		AANCapacityQueryMgr mgr = new AANCapacityQueryMgr();
		// With no arguments this throws IllegalArgumentException, because 1 exceeds length 0. Too
		// few arguments after the call name make a[i] throw before anything is called.
		String[] a = Arrays.copyOfRange(args, 1, args.length);
		if ("getAvailableCapacityType".equals(args[0])) {
			System.out.println(mgr.getAvailableCapacityType(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8]));
		} else if ("isThereCapacity".equals(args[0])) {
			System.out.println(mgr.isThereCapacity(a[0], a[1], a[2], a[3], a[4], a[5], a[6]));
		} else {
			System.err.println("usage: CheckCapacity getAvailableCapacityType|isThereCapacity ARGS...");
		}
	}
}
