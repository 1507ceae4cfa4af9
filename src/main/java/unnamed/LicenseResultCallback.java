package unnamed;

/*
* Procesa el resultado tras una operación en segundo plano
*
*/
public interface LicenseResultCallback
{
  /**
   * Metodo que se invoca cuando termina la tarea de {@link LicenseRequester#requestLicense}
   *
   * @param session
   *   Tarea de licencia terminada
   */
  void onResult( LicenseFuture session);
}
