package mellevex.types.number;

import mellevex.types.IMType;

/**
 * A whole number; formulas take its values as numbers.
 */
public class IMTypeNumber extends IMType {
}
