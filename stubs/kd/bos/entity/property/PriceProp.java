// Stand-in for the host platform: price field (precision from the currency property).
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
