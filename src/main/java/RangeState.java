/**
 * Plain holder for start and end indexes, a step count and an enabled flag that starts true.
 */
final class RangeState {
    int startIndex;
    int endIndex;
    int stepCount;
    boolean enabled = true;
}
