/**
 * Holds a single package-visible dataSqueeze field, squeezer, initialized to null.
 */
public class MacHandlerHost {

    dataSqueeze squeezer=null;
}
