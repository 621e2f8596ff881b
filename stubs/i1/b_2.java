// Stand-in for Firebase Instance ID's InstanceIdResult.
package i1;

public interface b_2 {
}
