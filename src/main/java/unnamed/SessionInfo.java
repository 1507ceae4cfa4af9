package unnamed;

/**
 * Estructura de datos sin funcionalidad con datos de la sesion
 * 
 */
public final class SessionInfo
{
  /**
   * Token que se pasa en la petición de licencia
   */
  String token;
}
