package kz.gov.quaberex.provider.utils.model;

/**
 * Базовый маркерный интерфейс для всех параметров подписания
 */
public interface SigningParams {
}
