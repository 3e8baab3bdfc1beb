public class HttpRequest {
  public int id;
  public String url;
  public String method = "GET";
  public String body;
  public String userAgent;
  public String response = "";

  public HttpRequest(int id) {
    this.id = id;
    String platform = System.getProperty("microedition.platform");
    // Empty when the device reports no platform property.
    userAgent = platform == null ? "" : platform;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
