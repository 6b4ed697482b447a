/*
 * Holds an address-to-address request as street, city and country for each end, the parts
 * Connection receives joined as Street#City#Country; id is FROM_ADDRESS_TO_ADDRESS, the type
 * string Connection.run dispatches on.
 */
package network;

public class FromAddressToAddress extends FromTo {
    public String startStreet;
    public  String startCity;
    public  String startCountry;
    public  String destStreet;
    public  String destCity;
    public  String destCountry;

    public FromAddressToAddress(String startStreet, String startCity, String startCountry, String destStreet,
                                String destCity, String destCountry){
        super.id = Identifiers.FROM_ADDRESS_TO_ADDRESS;
        this.startStreet = startStreet;
        this.startCity = startCity;
        this.startCountry = startCountry;
        this.destStreet = destStreet;
        this.destCity = destCity;
        this.destCountry = destCountry;
    }



}
