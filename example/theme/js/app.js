/* Adds two numbers. */
function add(first, second) {
  return first + second;
}
