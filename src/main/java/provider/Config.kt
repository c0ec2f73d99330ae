package provider

import java.io.FileInputStream
import java.util.Properties
import org.slf4j.LoggerFactory

class Config {
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Reads config.properties from the working directory. A missing file throws, so the run stops.
     */
    fun getConfig(): Properties {
        logger.info("[config.properties] load")
        val props = Properties()
        // use closes the stream even if load throws.
        FileInputStream("config.properties").use { props.load(it) }
        return props
    }
}
