// Stand-in for the host platform: amount field (precision from the currency property).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
