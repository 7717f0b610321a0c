var greeter = require('greeter');

function main() {
  console.log(greeter.greet('world'));
}

main();
