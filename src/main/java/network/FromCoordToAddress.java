/*
 * Holds a coordinate-to-address request: start latitude and longitude plus destination street,
 * city and country, tagged with the FROM_COORD_TO_ADDRESS type id.
 */
package network;

public class FromCoordToAddress extends FromTo {
   public  double lat, lon;
   public  String destStreet;
   public  String destCity, destCountry;

   public FromCoordToAddress(double lat, double lon, String destStreet, String destCity, String destCountry){
      super.id = Identifiers.FROM_COORD_TO_ADDRESS;
      this.lat = lat;
      this.lon = lon;
      this.destStreet = destStreet;
      this.destCity = destCity;
      this.destCountry = destCountry;
   }
}
