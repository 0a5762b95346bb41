/*
 * Outcome of one engine run: the output file path, or a ConvertError.
 */
package cn.valviren.formatworkshop.convert

sealed class EngineResult {
    data class Success(val outputPath: String) : EngineResult()
    data class Failure(val error: ConvertError) : EngineResult()
}
